package com.motorola.email.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.motorola.emailcommon.DataSaverUtility;

/**
 * The AutoSyncUpdaterService runs in the background. It cancels active syncs of accounts
 * whose automatic sync is not allowed (eg - data saver mode or roaming policy).
 */
public class AutoSyncUpdaterService extends IntentService {

    private static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    private static final long ACCOUNT_NOT_SPECIFIED = -1L;

    // Active network info, refreshed for each handled intent
    private NetworkInfo mNetworkInfo;

     /**
      * Update sync for all accounts that are affected due to connectivity state changes
      */
    public static void updateAutoSyncDueToConnectivityChange(final Context context) {
        Intent intent = new Intent(context, AutoSyncUpdaterService.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, ACCOUNT_NOT_SPECIFIED);
        context.startService(intent);
    }

    /**
     * Update sync for a specific account due to a change in account settings
     * @param context Context in which this code is running
     * @param accountId Id of account to be updated
     */
    public static void updateAutoSyncDueToAccountSettingsChange(final Context context,
            final long accountId) {
        Intent intent = new Intent(context, AutoSyncUpdaterService.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        context.startService(intent);
    }

    /**
     * Update sync for all accounts that sync data on specific roaming policy due to roaming
     * status change
     */
    public static void updateAutoSyncDueToPolicyChange(final Context context) {
        Intent intent = new Intent(context, AutoSyncUpdaterService.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, ACCOUNT_NOT_SPECIFIED);

        context.startService(intent);
    }

    public AutoSyncUpdaterService() {
        super("AutoSyncEnabledUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, ACCOUNT_NOT_SPECIFIED);

        // Get Network Info (used by internal calls)
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mNetworkInfo = connManager.getActiveNetworkInfo();

        // Update all accounts if necessary
        if (accountId == ACCOUNT_NOT_SPECIFIED) {
            updateAllAccounts();
        }
        // Update single account if necessary
        else {
            updateSpecificAccount(accountId);
        }
    }

    private void updateAllAccounts() {
        Cursor c = getContentResolver().query(Account.CONTENT_URI,
                new String[] {"_id"},
                null, null, null);

        // If there are no accounts, do nothing
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long accountId = c.getLong(c.getColumnIndex("_id"));
                    updateSpecificAccount(accountId);
                }
            } finally {
                c.close();
            }
        }
    }

    private void updateSpecificAccount(long accountId) {
        Account account = Account.restoreAccountWithId(this, accountId);
        if (account != null) {
            Policy accountPolicy = Policy.restorePolicyWithId(this, account.mPolicyKey);
            updateSpecificAccount(account, accountPolicy);
        }
    }

    private void updateSpecificAccount(Account account, final Policy accountPolicy) {
        boolean autoSyncEnabled = true;
        if (!isSyncAllowedByConnectionConstraint(account) ||
                !isSyncAllowedByRoamingPolicyConstraint(account, accountPolicy)) {
            autoSyncEnabled = false;
        }

        updateAccountAutoSyncFlag(account, autoSyncEnabled);
    }

    private boolean isSyncAllowedByConnectionConstraint(Account account) {
        return !DataSaverUtility.isDataSaverModeOn(this, account.mMotorolaFlags);
    }

    /**
     * @param account A non-null account that needs to be checked for policy
     * @param accountPolicy EAS policy of this account
     * @return true if an account's roaming policy allows syncing while roaming
     */
    private boolean isSyncAllowedByRoamingPolicyConstraint(Account account,
            final Policy accountPolicy) {

        return accountPolicy == null
                || !accountPolicy.mRequireManualSyncWhenRoaming
                || (mNetworkInfo != null && !mNetworkInfo.isRoaming());
    }

    private android.accounts.Account getAccountManagerAccount(Context context, String emailAddress,
            String protocol) {
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(context, protocol);
        return new android.accounts.Account(emailAddress, info.accountType);
    }

    private void updateAccountAutoSyncFlag(Account account, boolean autoSyncEnabled) {
        if (!autoSyncEnabled) {
            android.accounts.Account androidAccount = getAccountManagerAccount(this,
                    account.mEmailAddress, account.getProtocol(this));

            if (androidAccount != null) {
                boolean activelySyncing = ContentResolver.isSyncActive(
                        androidAccount, EmailContent.AUTHORITY);

                if (activelySyncing) {
                    ContentResolver.cancelSync(androidAccount, EmailContent.AUTHORITY);
                }
            }
        }
    }
}
