/*
 * Fetches one attachment of an IMAP message and reports how it went through the
 * IEmailServiceCallback passed in. loadAttachment restores the attachment row, then its message,
 * and then that message's account and mailbox. It opens the mailbox's folder on the server and
 * checks that the message is still there. A row with a location streams that part, decoded, into
 * an app-private file and then marks the row saved with the file's URI and size. A row without a
 * location closes the folder and passes the work to PartialDownloadHelper, and the finally block
 * closes any folder still open.
 */
package com.android.email.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.android.email.mail.Store;
import com.android.email.mail.store.ImapFolder;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.mail.utils.LogUtils;
import com.motorola.email.service.PartialDownloadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads an attachment of an IMAP message. An attachment row with a location is a part on the
 * server: it streams, decoded, into a file of its own. One without a location is the
 * placeholder of the rest of a partly loaded message, whose body PartialDownloadHelper loads.
 */
public class ImapAttachmentLoader {
    /**
     * Status codes sent through cb.loadAttachmentStatus. Only IN_PROGRESS puts a progress value in
     * the last argument; every other call here passes 0.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_MESSAGE_NOT_FOUND = 16;
    public static final int STATUS_ATTACHMENT_NOT_FOUND = 17;
    public static final int STATUS_CONNECTION_ERROR = 32;
    /**
     * Values written to the row's uiState column: FAILED after an error, SAVED once the file is
     * fully written.
     */
    private static final int UI_STATE_FAILED = 1;
    private static final int UI_STATE_SAVED = 3;

    public static void loadAttachment(Context context, long attachmentId,
            final IEmailServiceCallback cb) throws RemoteException {
        EmailContent.Attachment attachment = EmailContent.restoreContentWithId(context,
                EmailContent.Attachment.class, EmailContent.Attachment.CONTENT_URI, null,
                attachmentId);
        if (attachment == null) {
            // With no attachment row there is no message key to report, so -1 goes in the
            // message-id argument.
            cb.loadAttachmentStatus(-1, attachmentId, STATUS_ATTACHMENT_NOT_FOUND, 0);
            return;
        }
        final long messageId = attachment.mMessageKey;
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        Account account = message == null ? null
                : Account.restoreAccountWithId(context, message.mAccountKey);
        // A nonzero mMainMailboxKey picks the mailbox the message is fetched from; when it is 0
        // the message's own mMailboxKey is used.
        Mailbox mailbox = message == null ? null : Mailbox.restoreMailboxWithId(context,
                message.mMainMailboxKey != 0 ? message.mMainMailboxKey : message.mMailboxKey);
        // A missing message leaves both account and mailbox null, so this one test covers a
        // missing message, account or mailbox.
        if (account == null || mailbox == null) {
            cb.loadAttachmentStatus(messageId, attachmentId, STATUS_MESSAGE_NOT_FOUND, 0);
            return;
        }
        Uri uri = attachment.getUri();
        ImapFolder folder = null;
        try {
            folder = (ImapFolder) Store.getInstance(account, context).getFolder(mailbox.mServerId);
            folder.open(Folder.OpenMode.READ_WRITE);
            // The local row can outlive the message on the server, for example after it was
            // deleted elsewhere.
            if (!folder.exists(message.mServerId)) {
                cb.loadAttachmentStatus(messageId, attachmentId, STATUS_MESSAGE_NOT_FOUND, 0);
                return;
            }
            // The folder is closed and nulled before the hand-off, so the finally block does not
            // close it a second time.
            if (attachment.mLocation == null) {
                folder.close(false);
                folder = null;
                PartialDownloadHelper.loadEntireMessageBody(context, attachment, cb);
                return;
            }
            // The file is named by the attachment id, so loading the same attachment again
            // truncates and overwrites the earlier file.
            File file = new File(context.getDir("attachments", Context.MODE_PRIVATE),
                    Long.toString(attachmentId));
            // Try-with-resources closes the stream before the row is updated, so file.length()
            // below sees every byte written.
            try (OutputStream out = new FileOutputStream(file)) {
                folder.fetchPart(message.mServerId, attachment.mLocation, attachment.mEncoding,
                        out, new Folder.MessageRetrievalListener() {
                            @Override
                            public void loadAttachmentProgress(int progress) {
                                // Progress reports are best effort: a failed callback is ignored
                                // and the fetch carries on.
                                try {
                                    cb.loadAttachmentStatus(messageId, attachmentId,
                                            STATUS_IN_PROGRESS, progress);
                                } catch (RemoteException e) {
                                    // The caller has gone; the download goes on.
                                }
                            }
                        });
            }
            // The row is updated only after fetchPart returned without throwing; uiDownloadedSize
            // is the decoded size on disk.
            ContentValues cv = new ContentValues();
            cv.put("uiState", UI_STATE_SAVED);
            cv.put("contentUri", Uri.fromFile(file).toString());
            cv.put("uiDownloadedSize", file.length());
            context.getContentResolver().update(uri, cv, null, null);
            cb.loadAttachmentStatus(messageId, attachmentId, STATUS_SUCCESS, 0);
        } catch (MessagingException | IOException e) {
            LogUtils.i(Logging.LOG_TAG, e, "Error loading attachment");
            ContentValues cv = new ContentValues();
            cv.put("uiState", UI_STATE_FAILED);
            context.getContentResolver().update(uri, cv, null, null);
            cb.loadAttachmentStatus(messageId, attachmentId, STATUS_CONNECTION_ERROR, 0);
        } finally {
            // folder is null if getFolder threw, or after the hand-off above; otherwise it is
            // closed here whatever the outcome.
            if (folder != null) {
                folder.close(false);
            }
        }
    }
}
