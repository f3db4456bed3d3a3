package com.android.email2.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.motorola.email.service.AutoSyncUpdaterService;
import com.motorola.email.setup.MotoAccountSetupBasics;

/**
 * The launcher. With no account it hands over to account setup; otherwise it opens the Inbox of
 * the account named by EXTRA_ACCOUNT_ID, or of the first account, in its content pane.
 */
public class MailActivityEmail extends Activity {
    public static boolean DEBUG = false;
    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";

    private static BroadcastReceiver sConnectivityReceiver;
    private static Context sReceiverContext;

    /** The account shown and its Inbox (-1 until its first sync makes one). */
    protected long mAccountId = -1;
    protected long mInboxId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setServicesEnabledSync(this);
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        Account account = accountId < 0 ? null : Account.restoreAccountWithId(this, accountId);
        if (account == null) {
            Long first = Utility.getFirstRowLong(this, Account.CONTENT_URI,
                    EmailContent.ID_PROJECTION, null, null, "_id", 0);
            account = first == null ? null : Account.restoreAccountWithId(this, first);
        }
        if (account == null) {
            startActivity(MotoAccountSetupBasics.actionNewAccountIntent(this));
            finish();
            return;
        }
        mAccountId = account.mId;
        mInboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_INBOX);
        setContentView(R.layout.mail_activity_email);
        setTitle(account.mDisplayName);
    }

    /**
     * Starts or stops the app's background work as there are accounts or none: while there are,
     * connectivity changes (network type, roaming) run the auto-sync check.
     */
    public static synchronized void setServicesEnabledSync(Context context) {
        Context app = context.getApplicationContext();
        boolean hasAccounts = Utility.getFirstRowLong(app, Account.CONTENT_URI,
                EmailContent.ID_PROJECTION, null, null, null, 0) != null;
        if (hasAccounts && sReceiverContext != app) {
            sConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AutoSyncUpdaterService.updateAutoSyncDueToConnectivityChange(context);
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(sConnectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(sConnectivityReceiver, filter);
            }
            sReceiverContext = app;
        } else if (!hasAccounts && sReceiverContext == app) {
            app.unregisterReceiver(sConnectivityReceiver);
            sReceiverContext = null;
        }
    }
}
