/*
 * Tells a Sync of a mail collection what to ask for and how to store the answer. setSyncOptions
 * looks up the mailbox's messages still flagged as partly loaded and requests each by server id,
 * with body options taken from the account. getParser returns EmailSyncParser, whose fetchParser
 * reads each Fetch reply and whose saveBody writes it into the message's Body row and sets
 * flagLoaded. A body that comes back truncated stays partial, so getFetchRequestList picks it up
 * again on the next Sync.
 */
package com.android.exchange.eas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Sync of a mail collection that fetches the messages the app holds only in part: their bodies,
 * as HTML (MIME only for S/MIME messages), go into the Body table and the message is marked
 * loaded.
 */
public class EasSyncMail extends EasSyncCollectionTypeBase {
    /**
     * 20480 bytes, used when the account's download size is not above zero.
     */
    private static final long DEFAULT_TRUNCATION_SIZE = 20480L;
    /**
     * Messages per window; the WindowSize sent is this value times numWindows.
     */
    private static final int WINDOW = 10;

    @Override
    public int getTrafficFlag() {
        return TrafficFlags.DATA_EMAIL;
    }

    /** The server ids of the mailbox's partly loaded messages. */
    protected ArrayList<String> getFetchRequestList(Context context, Mailbox mailbox) {
        final ArrayList<String> ids = new ArrayList<String>();
        // Matches on the mailbox's row id and the partial-load flag, so messages with any other
        // flagLoaded value are not fetched here.
        final Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] { "syncServerId" }, "mailboxKey=? AND flagLoaded=?",
                new String[] { Long.toString(mailbox.mId),
                        Integer.toString(EmailContent.Message.FLAG_LOADED_PARTIAL) }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    /** MIMETruncation for S/MIME messages: the server's default unless a subclass says. */
    protected String getMIMETruncation(Account account) {
        return null;
    }

    /** The body size to fetch: the account's download size, else 20 KB; negative for all. */
    protected Long getTruncationSize(Account account) {
        // Example: a download size of 51200 gives 51200, and a size of 0 or less gives 20480.
        return account.mDownloadSize > 0 ? Long.valueOf(account.mDownloadSize)
                : DEFAULT_TRUNCATION_SIZE;
    }

    @Override
    public void setSyncOptions(Context context, Serializer s, double protocolVersion,
            Account account, Mailbox mailbox, boolean isInitialSync, int numWindows)
            throws IOException {
        if (isInitialSync) {
            return; // the first Sync only gets a key
        }
        final ArrayList<String> fetch = getFetchRequestList(context, mailbox);
        // Example: numWindows 3 sends a WindowSize of 30.
        s.data(Tags.SYNC_WINDOW_SIZE, String.valueOf(WINDOW * numWindows));
        s.start(Tags.SYNC_OPTIONS).data(Tags.SYNC_MIME_SUPPORT, "1");
        final String mimeTruncation = getMIMETruncation(account);
        if (mimeTruncation != null) {
            s.data(Tags.SYNC_MIME_TRUNCATION, mimeTruncation);
        }
        // Body type 2 asks the server for HTML bodies.
        s.start(Tags.BASE_BODY_PREFERENCE).data(Tags.BASE_TYPE, "2");
        final Long truncation = getTruncationSize(account);
        // A null or negative size leaves TruncationSize out, so the server sends the whole body.
        if (truncation != null && truncation >= 0) {
            s.data(Tags.BASE_TRUNCATION_SIZE, truncation.toString());
        }
        // Closes BodyPreference and then Options, so any Commands element follows the options.
        s.end().end();
        // With no partly loaded messages no Commands element is written, and the Sync carries only
        // its options.
        if (!fetch.isEmpty()) {
            s.start(Tags.SYNC_COMMANDS);
            for (String id : fetch) {
                s.start(Tags.SYNC_FETCH).data(Tags.SYNC_SERVER_ID, id).end();
            }
            s.end();
        }
    }

    @Override
    public AbstractSyncParser getParser(Context context, Account account, Mailbox mailbox,
            InputStream is) throws IOException {
        return new EmailSyncParser(context, account, mailbox, is);
    }

    /** Stores each fetched message's body and marks the message complete or partial. */
    static class EmailSyncParser extends AbstractSyncParser {
        EmailSyncParser(Context context, Account account, Mailbox mailbox, InputStream in)
                throws IOException {
            super(context, account, mailbox, in);
        }

        @Override
        protected void responsesParser() throws IOException {
            // Only Fetch responses are used; other response kinds are skipped whole.
            while (nextTag(Tags.SYNC_RESPONSES) != END) {
                if (tag == Tags.SYNC_FETCH) {
                    fetchParser();
                } else {
                    skipTag();
                }
            }
        }

        private void fetchParser() throws IOException {
            String serverId = null;
            int status = 0;
            int type = 0;
            boolean truncated = false;
            String data = null;
            // nextTag keeps returning nested tags until the Fetch ends, so the Body's Type,
            // Truncated and Data are all read at this level.
            while (nextTag(Tags.SYNC_FETCH) != END) {
                if (tag == Tags.SYNC_SERVER_ID) {
                    serverId = getValue();
                } else if (tag == Tags.SYNC_STATUS) {
                    status = getValueInt();
                } else if (tag == Tags.SYNC_APPLICATION_DATA || tag == Tags.BASE_BODY) {
                    continue; // read their children here
                } else if (tag == Tags.BASE_TYPE) {
                    type = getValueInt();
                } else if (tag == Tags.BASE_TRUNCATED) {
                    truncated = getValueInt() == 1;
                } else if (tag == Tags.BASE_DATA) {
                    data = getValue();
                } else {
                    skipTag();
                }
            }
            // A body is stored only when Status is 1 and both a server id and data came. status
            // starts at 0, so a Fetch without a Status is dropped.
            if (status == 1 && serverId != null && data != null) {
                saveBody(serverId, type, data, truncated);
            }
        }

        private void saveBody(String serverId, int type, String data, boolean truncated) {
            final Cursor c = mContext.getContentResolver().query(
                    EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "syncServerId=? AND mailboxKey=?",
                    new String[] { serverId, Long.toString(mMailbox.mId) }, null);
            final long messageId;
            try {
                // A server id with no message in this mailbox is ignored, and nothing is written.
                if (c == null || !c.moveToFirst()) {
                    return;
                }
                messageId = c.getLong(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // An existing Body row is reused, so only the field that matches the type is replaced
            // and the other field keeps its content.
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext,
                    messageId);
            if (body == null) {
                body = new EmailContent.Body();
                body.mMessageKey = messageId;
            }
            // Type 1 goes to the text field. Any other type, including 0 when no Type came, goes
            // to the HTML field.
            if (type == 1) {
                body.mTextContent = data;
            } else {
                body.mHtmlContent = data;
            }
            body.save(mContext);
            final ContentValues cv = new ContentValues(1);
            // A truncated body keeps the message at FLAG_LOADED_PARTIAL, so the next Sync fetches
            // it again.
            cv.put("flagLoaded", truncated ? EmailContent.Message.FLAG_LOADED_PARTIAL
                    : EmailContent.Message.FLAG_LOADED_COMPLETE);
            EmailContent.update(mContext, EmailContent.Message.CONTENT_URI, messageId, cv);
        }
    }
}
