/*
 * Sends an account's outbox when the framework asks this adapter to sync. onPerformSync maps the
 * framework account to a provider account by its email address, checks it, and passes the
 * account's outbox to syncOutbox. syncOutbox walks the outbox rows one at a time and sends each
 * through the outbox sync operation. Only after the loop does it hand the account to the error
 * manager. One adapter instance, held in a static field, serves every bind of the service.
 */
package com.android.exchange.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.SyncOutboxErrorManager;
import com.motorola.exchange.eas.MotEasOutboxSync;

/**
 * The mail sync adapter of Exchange accounts. A sync of the outbox (or of the whole account)
 * sends each message waiting there with MotEasOutboxSync, except those already marked as not
 * sendable (too large, refused, out of retries), then lets SyncOutboxErrorManager act on the
 * messages that failed; when none is left in error, the account's send-error notifications go.
 * An account on security hold is not synced.
 */
public class EmailSyncAdapterService extends Service {
    /**
     * Created once in onCreate and kept for the life of the process, so every bind returns the
     * binder of the same adapter.
     */
    private static SyncAdapterImpl sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class lock ensures that two service instances created at the same moment build only
        // one adapter. The adapter keeps the application context, which outlives the service.
        synchronized (EmailSyncAdapterService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    public static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        public SyncAdapterImpl(Context context) {
            // Passing true lets the base class mark the account syncable by itself when a sync
            // arrives with the initialize extra.
            super(context, true);
        }

        @Override
        public void onPerformSync(android.accounts.Account amAccount, Bundle extras,
                String authority, ContentProviderClient provider, SyncResult syncResult) {
            final Context context = getContext();
            // The provider account is the row whose emailAddress equals the framework account
            // name. Column 0 of the first matching row gives its id, or null when no row matches.
            final Long id = com.android.emailcommon.utility.Utility.getFirstRowLong(context,
                    Account.CONTENT_URI, EmailContent.ID_PROJECTION, "emailAddress=?",
                    new String[] { amAccount.name }, null, 0);
            final Account account = id == null ? null : Account.restoreAccountWithId(context, id);
            // Accounts of any protocol other than "eas", and accounts with the security-hold flag
            // set, return without touching the outbox.
            if (account == null || !"eas".equals(account.getProtocol(context))
                    || (account.mFlags & Account.FLAGS_SECURITY_HOLD) != 0) {
                return;
            }
            final long outboxId = Mailbox.findMailboxOfType(context, account.mId,
                    Mailbox.TYPE_OUTBOX);
            // A sync without a mailbox extra, such as one for the whole account, defaults to the
            // outbox. Any other mailbox id does nothing here. An account with no outbox yields -1,
            // and nothing runs.
            final long mailboxId = extras.getLong(Mailbox.SYNC_EXTRA_MAILBOX_ID, outboxId);
            if (outboxId != -1 && mailboxId == outboxId) {
                syncOutbox(context, account, outboxId);
            }
        }
    }

    static void syncOutbox(Context context, Account account, long outboxId) {
        final Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?",
                new String[] { Long.toString(outboxId) }, null);
        // A null cursor returns before the error manager runs, so the account's notifications stay
        // as they were.
        if (c == null) {
            return;
        }
        boolean failed = false;
        try {
            while (c.moveToNext()) {
                final EmailContent.Message message =
                        EmailContent.Message.restoreMessageWithId(context, c.getLong(0));
                // A message that vanished between the query and its restore is skipped and does
                // not count. The mask test runs first, so a message with any of the three low flag
                // bits set is never sent but still counts as failed. A negative result from
                // performOperation also counts as failed, and the loop moves on to the next
                // message.
                if (message != null && ((message.mMotorolaFlags & 7) != 0 || new MotEasOutboxSync(
                        context, account, message, false).performOperation() < 0)) {
                    failed = true;
                }
            }
        } finally {
            c.close();
        }
        // The error manager runs after every pass that got a cursor, whatever the outcome.
        // Notifications are cleared only when nothing failed. For example, with three messages of
        // which one had a flag bit set, the notifications stay.
        SyncOutboxErrorManager.getInstance().processOutboxSyncError(context, account.mId);
        if (!failed) {
            SyncOutboxErrorManager.clearAllNotification(context, account.mId);
        }
    }
}
