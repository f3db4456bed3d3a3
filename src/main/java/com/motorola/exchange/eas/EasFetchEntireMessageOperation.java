package com.motorola.exchange.eas;

import android.content.Context;
import android.net.TrafficStats;
import android.os.RemoteException;

import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.AbstractSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.eas.EasSyncCollectionTypeBase;
import com.android.exchange.eas.EasSyncMail;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Fetches one message in full with a Sync command on its mailbox. It repeats the request while the
 * server reports more data and reports the outcome through the attachment status callback.
 */
public class EasFetchEntireMessageOperation extends EasOperation {

    private static final String TAG = "Exchange";

    // Status codes from handleResponse
    /** We've fetched all messages for the mailbox */
    public static final int RESULT_DONE = 0;
    /** We've partially fetched messages but have more to do */
    public static final int RESULT_MORE_AVAILABLE = 1;

    private Mailbox mMailbox;
    private final EmailContent.Attachment mAttachment;
    private final IEmailServiceCallback mCallback;
    // Holds the parser's semantic knowledge of this collection type.
    private EasSyncCollectionTypeBase mCollectionTypeHandler;
    // The number of fetch windows we'll issue in the EAS sync stream.
    private int mNumWindows;

    private boolean mInitialSync;

    /**
     * Creates an entity containing a request to fetch entire messages.
     * @param context
     * @param accountId
     * @param attachment
     */
    public EasFetchEntireMessageOperation(final Context context, final long accountId,
            final EmailContent.Attachment attachment, final IEmailServiceCallback callback) {
        super(context, accountId);

        mAttachment = attachment;
        mCallback = callback;
    }

    /**
     * The callback is optional. A RemoteException is logged and swallowed, so it never changes the
     * operation result.
     */
    private void doStatusCallback(final long messageId, final long attachmentId,
            final int status, final int progress) {
        if (mCallback != null) {
            try {
                mCallback.loadAttachmentStatus(messageId, attachmentId, status, progress);
            } catch (final RemoteException e) {
                // No danger if the client is no longer around
                LogUtils.e(TAG, "RemoteException in loadAttachment: %s", e.getMessage());
            }
        }
    }

    /**
     * Returns the sync key of the mailbox, setting a missing one to "0".
     *
     * @return The sync key, or null if there is no mailbox.
     */
    protected String getSyncKey() {
        String syncKey = null;
        if (mMailbox != null) {
            // Writes "0" into the cached mailbox, so the request and later comparisons see the
            // same key.
            if (mMailbox.mSyncKey == null) {
                mMailbox.mSyncKey = "0";
            }
            syncKey = mMailbox.mSyncKey;
        }
        return syncKey;
    }

    @Override
    protected String getCommand() {
        return "Sync";
    }

    @Override
    public boolean init(final boolean reload) {
        final boolean result = super.init(reload);
        if (!result) {
            return false;
        }
        // make sure the message is still valid
        final String[] msgColns = Utility.getRowColumns(mContext, EmailContent.Message.CONTENT_URI,
                mAttachment.mMessageKey, "syncServerId");
        if (msgColns == null || msgColns.length == 0) {
            // report the missing message to the callback
            doStatusCallback(mAttachment.mMessageKey, mAttachment.mId,
                    16, 0 /* progress */);
            return false;
        }
        mMailbox = Mailbox.getMailboxForMessageId(mContext, mAttachment.mMessageKey);
        if (mMailbox == null) {
            doStatusCallback(mAttachment.mMessageKey, mAttachment.mId,
                    16, 0 /* progress */);
            return false;
        }
        // Only the syncServerId column was requested, so element 0 is the message's server id.
        mCollectionTypeHandler = new EasSyncEntireMail(msgColns[0]);
        final int trafficTag = TrafficFlags.getSyncFlags(mContext, mAccount);
        // Combines the collection type flag with the account's sync flags so the traffic is
        // attributed to this account's sync.
        TrafficStats.setThreadStatsTag(
                mCollectionTypeHandler.getTrafficFlag() | trafficTag);
        return true;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        final String cls = Eas.getFolderClass(mMailbox.mType);
        final String syncKey = getSyncKey();
        LogUtils.d(TAG,
                "Fetching entire message %d account %d mailbox %d (class %s) with syncKey %s",
                mAttachment.mMessageKey, mAccount.mId, mMailbox.mId, cls, syncKey);
        // getTimeout reads this flag, so it must be set while building each request.
        mInitialSync = EmailContent.isInitialSyncKey(syncKey);
        final Serializer s = new Serializer();
        s.start(Tags.SYNC_SYNC) // Sync
                .start(Tags.SYNC_COLLECTIONS) // Collections
                .start(Tags.SYNC_COLLECTION); // Collection
        // The Class element is only sent to servers below protocol 12.1.
        if (getProtocolVersion() < 12.1) {
            s.data(Tags.SYNC_CLASS, cls); // Class
        }
        s.data(Tags.SYNC_SYNC_KEY, syncKey) // SyncKey
                .data(Tags.SYNC_COLLECTION_ID, mMailbox.mServerId); // CollectionId
        // mNumWindows is set by performOperation and grows while the server keeps returning the
        // same key.
        mCollectionTypeHandler.setSyncOptions(mContext, s, getProtocolVersion(), mAccount, mMailbox,
                mInitialSync, mNumWindows);
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(final EasResponse response)
            throws IOException, CommandStatusException {
        final InputStream is = response.getInputStream();
        try {
            final AbstractSyncParser parser = mCollectionTypeHandler.getParser(mContext, mAccount,
                    mMailbox, is);
            final boolean moreAvailable = parser.parse();
            if (moreAvailable) {
                return RESULT_MORE_AVAILABLE;
            } else {
                return RESULT_DONE;
            }
        } catch (final Parser.EmptyStreamException e) {
            return RESULT_DONE;
        }
    }

    @Override
    public int performOperation() {
        // The window count restarts at one for every call, not carried over from an earlier run.
        mNumWindows = 1; // Start with one window on first requests.
        int result = RESULT_MORE_AVAILABLE;
        // Sync key before the first request, compared against after each request.
        String saveSyncKey = getSyncKey();
        do {
            result = super.performOperation();
            // Whenever we finish fetching a collection, we need to clean up.
            if (result == RESULT_MORE_AVAILABLE || result == RESULT_DONE) {
                mCollectionTypeHandler.cleanup(mContext, mAccount);
            }

            // If the server has more data but the sync key didn't change, widen the fetch window.
            final String newSyncKey = getSyncKey();
            // saveSyncKey is read once before the loop, so every reply is compared with the
            // starting key; it is null until init has loaded the mailbox, which counts as a
            // change. For example, two more-available replies that leave the key unchanged
            // make the three requests use 1, 2 and 3 windows. Any other outcome resets the count
            // to 1.
            if (result == RESULT_MORE_AVAILABLE && newSyncKey.equals(saveSyncKey)) {
                LogUtils.e(TAG,
                        "Server has more data but we have the same key: %s numWindows: %d",
                        saveSyncKey, mNumWindows);
                ++mNumWindows;
            } else {
                mNumWindows = 1;
            }
        } while (result == RESULT_MORE_AVAILABLE);
        // Report completion or error to the callback
        if (result == RESULT_DONE) {
            doStatusCallback(mAttachment.mMessageKey, mAttachment.mId,
                    0, 0 /* progress */);
        } else if (result != RESULT_ABORT) {
            // All other non-aborted results are reported as a load failure
            doStatusCallback(mAttachment.mMessageKey, mAttachment.mId,
                    39, 0 /* progress */);
        }
        return result;
    }

    @Override
    protected long getTimeout() {
        // 120000 ms is two minutes.
        if (mInitialSync) {
            // Initial syncs take longer than a normal interactive operation.
            return 120000L;
        }
        return super.getTimeout();
    }

    /**
     * An extension of {@link EasSyncMail} that only fetches a single message.
     */
    public static class EasSyncEntireMail extends EasSyncMail {
        // Holds the server id of the message we're going to fetch.
        protected String mMessageId;

        public EasSyncEntireMail(final String messageId) {
            mMessageId = messageId;
        }

        /**
         * Returns ArrayList of one message that should be fetched.
         */
        @Override
        protected ArrayList<String> getFetchRequestList(final Context context,
                final Mailbox mailbox) {
            final ArrayList<String> messageIds = new ArrayList<String>();
            messageIds.add(mMessageId);
            return messageIds;
        }

        /**
         * Returns the MIME truncation value used to fetch the entire message.
         */
        @Override
        protected String getMIMETruncation(final Account account) {
            return "8";
        }

        /**
         * Returns the body truncation size used to fetch the entire message.
         */
        @Override
        protected Long getTruncationSize(final Account account) {
            return -1L;
        }
    }
}
