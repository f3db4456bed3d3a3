/*
 * IntentService that takes an account id from the intent and asks the sync framework for an
 * expedited sync of that account's outbox. onHandleIntent converts the provider account into an
 * AccountManager account through getAccountManagerAccount and does nothing when that conversion
 * returns null.
 */
package com.motorola.email.service;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.utils.LogUtils;

public class RetryOutboxSyncService extends IntentService {
    private static final String TAG = "RetryOutboxSyncService";

    public RetryOutboxSyncService() {
        super("RetryOutboxSyncService");
    }

    /**
     * Builds the AccountManager account from the stored email address and the account type of the
     * service that handles the account's protocol. Returns null when either the account row or
     * that service info is missing.
     */
    private static android.accounts.Account getAccountManagerAccount(Context context,
            long accountId) {
        com.android.emailcommon.provider.Account account =
                com.android.emailcommon.provider.Account.restoreAccountWithId(context, accountId);
        if (null != account) {
            EmailServiceUtils.EmailServiceInfo serviceInfo = EmailServiceUtils.getServiceInfo(
                    context, account.getProtocol(context));
            if (null != serviceInfo) {
                return new android.accounts.Account(account.mEmailAddress, serviceInfo.accountType);
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as account id 0.
        final long accountId = intent.getLongExtra("RETRY_ACCOUNT_KEY", 0);
        final android.accounts.Account account = getAccountManagerAccount(this, accountId);
        if (null != account) {
            final long outboxId = Mailbox.findMailboxOfType(this, accountId, Mailbox.TYPE_OUTBOX);
            final Bundle extras = Mailbox.createSyncBundle(outboxId);
            // DO_NOT_RETRY keeps the sync manager from rescheduling this request after a failure,
            // and EXPEDITED asks for it to run ahead of queued syncs.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, EmailContent.AUTHORITY, extras);
            LogUtils.i(TAG, "request RetryOutboxSyncService %s, %s", account.toString(),
                    extras.toString());
        }
    }
}
