package com.android.exchange.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the reply to a Sync of one collection: its Status, its new SyncKey (kept in the mailbox
 * and its row) and MoreAvailable; a subclass reads the Responses that its collection type holds.
 */
public abstract class AbstractSyncParser extends Parser {
    protected final Context mContext;
    protected final Account mAccount;
    protected final Mailbox mMailbox;

    public AbstractSyncParser(Context context, Account account, Mailbox mailbox, InputStream in)
            throws IOException {
        super(in);
        mContext = context;
        mAccount = account;
        mMailbox = mailbox;
    }

    /** Reads the Responses element whose start tag was read last. */
    protected abstract void responsesParser() throws IOException;

    /**
     * True when the server has more for this collection: it said MoreAvailable, or this was the
     * first sync (key "0"), which only hands out a key.
     */
    @Override
    public boolean parse() throws IOException, CommandStatusException {
        if (nextTag(START_DOCUMENT) != Tags.SYNC_SYNC) {
            throw new IOException("Not a Sync reply");
        }
        final boolean initial = EmailContent.isInitialSyncKey(mMailbox.mSyncKey);
        boolean moreAvailable = false;
        String syncKey = null;
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            switch (tag) {
                case Tags.SYNC_COLLECTIONS:
                case Tags.SYNC_COLLECTION:
                    break; // their children are read by this loop
                case Tags.SYNC_STATUS:
                    final int status = getValueInt();
                    if (status != 1) {
                        throw new CommandStatusException(status);
                    }
                    break;
                case Tags.SYNC_SYNC_KEY:
                    syncKey = getValue();
                    break;
                case Tags.SYNC_MORE_AVAILABLE:
                    moreAvailable = true;
                    break;
                case Tags.SYNC_RESPONSES:
                    responsesParser();
                    break;
                default:
                    skipTag();
            }
        }
        if (syncKey != null && !syncKey.equals(mMailbox.mSyncKey)) {
            mMailbox.mSyncKey = syncKey;
            final ContentValues cv = new ContentValues(1);
            cv.put("syncKey", syncKey);
            mContext.getContentResolver().update(mMailbox.getUri(), cv, null, null);
        }
        return moreAvailable || (initial && !EmailContent.isInitialSyncKey(syncKey));
    }
}
