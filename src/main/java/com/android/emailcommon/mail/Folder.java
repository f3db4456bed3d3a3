package com.android.emailcommon.mail;

/** A mailbox on a remote store. */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE
    }

    /** Told how far a fetch of an attachment has come. */
    public interface MessageRetrievalListener {
        void loadAttachmentProgress(int progress);
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    /** Closes the folder; failures are only logged, so it can run in a finally block. */
    public abstract void close(boolean expunge);

    /** A message of this folder, by uid, with nothing fetched yet. */
    public abstract Message createMessage(String uid) throws MessagingException;

    /** Fetches the profile's items and parts into the messages. */
    public abstract void fetch(Message[] messages, FetchProfile fp,
            MessageRetrievalListener listener) throws MessagingException;
}
