/*
 * Sends a device recovery password to each account whose policy enables password recovery, and
 * retries until those accounts have accepted it. Work starts from device-policy message codes: the
 * constructor and the retry handler request code 104, onPoliciesUpdated requests 105, and
 * sendRecoveryPassword receives a code and decides whether any account needs the password. Between
 * attempts the password is cached through EmailDPM, and the account flags bit 0x4000 records which
 * accounts still wait for it. While the device password is not yet sufficient, accounts under a
 * policy with a password mode are put on hold instead.
 */
package com.motorola.email.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.email.MotSecurityPolicy;
import com.android.email.SecurityPolicy;
import com.android.email.service.EmailBroadcastProcessorService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.mail.utils.LogUtils;
import com.motorola.email.mmi.epm.EmailDPM;
import com.motorola.exchange.service.MotoExchangeServiceProxy;

public class PasswordRecovery {
    private static final int ACCOUNT_FLAGS_INDEX = 2;
    /**
     * Projection to use when searching for accounts with password recovery.
     */
    private static final String[] PASSWORD_RECOVERY_ACCOUNTS_PROJECTION = {
            "_id", // ACCOUNT_ID_INDEX
            "policyKey", // POLICY_KEY_INDEX
            "flags", // ACCOUNT_FLAGS_INDEX
    };

    /**
     * These indexes, together with ACCOUNT_FLAGS_INDEX above, must match the column order of
     * PASSWORD_RECOVERY_ACCOUNTS_PROJECTION: _id at 0, policyKey at 1 and flags at 2.
     */
    private static final int ACCOUNT_ID_INDEX = 0;
    private static final int POLICY_KEY_INDEX = 1;
    /**
     * Retry delays in milliseconds for the handler: 60 seconds after a general failure, 10 seconds
     * when the service returns -6, and 0 when no retry is needed. The zero value also serves as
     * the message code of the retry message.
     */
    private static final int PASSWORD_RECOVERY_RETRY_DELAY_ERROR = 60000;
    private static final int PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY = 0;
    private static final int PASSWORD_RECOVERY_RETRY_DELAY_ACCOUNT_NOT_READY = 10000;

    private static final String TAG = "PasswordRecovery";
    /**
     * Selects accounts whose 0x4000 flag bit is clear; 16384 equals 0x4000, so this tests the same
     * bit that setPendingFlag toggles.
     */
    private static final String WHERE_SET_RECOVERY_PASSWORD_PENDING = "( flags & 16384 )=0";

    private final Context mContext;
    private final MotSecurityPolicy mMotSecurityPolicy;

    private Handler mPwdRecoveryRetryHandler = null;

    public PasswordRecovery(Context context, MotSecurityPolicy motSecurityPolicy) {
        mMotSecurityPolicy = motSecurityPolicy;
        mContext = context;
        // Runs on the main looper and ignores the message contents, so any message it receives
        // requests a code 104 pass.
        mPwdRecoveryRetryHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Retry sending the pending recovery password.
                EmailBroadcastProcessorService.processDevicePolicyMessage(mContext, 104);
            }
        };
        // Check for accounts that still wait for the recovery password.
        EmailBroadcastProcessorService.processDevicePolicyMessage(mContext, 104);
    }

    /**
     * Send the recovery password to the server, if needed.
     * @param message the event that triggered sending the recovery password.
     */
    public synchronized void sendRecoveryPassword(int message) {
        // Only a password change (103) forces a fresh password to be sent to all accounts; the
        // other codes only finish pending work.
        boolean needsToGenerateNewPassword = message == 103;
        boolean needsPasswordUpdate = false;
        String recoveryPassword = null;

        String msgString = "";
        switch (message) {
            case 103:
                msgString = "ON_PWD_CHANGE";
                break;
            case 104:
                msgString = "PENDING";
                break;
            case 105:
                msgString = "ON_POLICIES_UPDATED";
                break;
            case 106:
                msgString = "ON_RECOVERY_PWD_SAVE";
                break;
            default:
                break;
        }

        int retryDelay = PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY;
        LogUtils.d(TAG, "sendRecoveryPassword entered: message : " + msgString);

        // When a new password is needed anyway, the || short-circuits and the query for pending
        // accounts is skipped.
        needsPasswordUpdate = needsToGenerateNewPassword ||
            hasAccountsWithRecoveryPolicyAndPwdNotSet();
        if (!needsPasswordUpdate) {
            LogUtils.d(TAG, "sendRecoveryPassword, Do not need password update to any account.");
        } else {

            if (mMotSecurityPolicy.getDPM().isActivePasswordSufficient()) {
                if (needsToGenerateNewPassword) {
                    // An empty string forces the fetch below even when a cached value exists, so a
                    // password change never resends an older password.
                    recoveryPassword = "";
                } else {
                    recoveryPassword = EmailDPM.getInstance(mContext).getStoredRecoveryPassword();
                }

                boolean isGeneratedNewPassword = false;
                if (TextUtils.isEmpty(recoveryPassword)) {
                    // We are generating new password or we are retrying, get the password from
                    // device policy manager.
                    mPwdRecoveryRetryHandler.removeMessages(PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY);
                    // A scheduled retry was removed just above, because this pass sends to the
                    // accounts itself. The fetched password is cached before sending, so a later
                    // retry can reuse the same value.
                    recoveryPassword = mMotSecurityPolicy.getMotDPM().getRecoveryPassword(
                            mMotSecurityPolicy.getAdminComponent());
                    EmailDPM.getInstance(mContext).setStoredRecoveryPassword(recoveryPassword);
                    isGeneratedNewPassword = true;
                }
                // A freshly fetched password goes to all accounts, since the selection is null. A
                // cached one goes only to accounts whose pending bit is clear.
                Cursor c =
                        mContext.getContentResolver().query(
                                Account.CONTENT_URI,
                                PASSWORD_RECOVERY_ACCOUNTS_PROJECTION,
                                isGeneratedNewPassword ? null : WHERE_SET_RECOVERY_PASSWORD_PENDING,
                                null, null);

                // This return happens before the try block, so the cache is not cleared, no retry
                // is scheduled, and the cached password stays for a later pass.
                if (c == null) {
                    LogUtils.d(TAG, "sendRecoveryPassword, Error retrieving account details, cursor is null again.");
                    return;
                }
                try {
                    while (c.moveToNext()) {
                        long policyKey = c.getLong(POLICY_KEY_INDEX);
                        long accountId = c.getLong(ACCOUNT_ID_INDEX);
                        int accountFlags = c.getInt(ACCOUNT_FLAGS_INDEX);
                        LogUtils.d(TAG, "Account Flags: " + accountFlags);
                        LogUtils.d(TAG, "Account Id: " + accountId);
                        LogUtils.d(TAG, "Policy Key: " + policyKey);

                        if (policyKey == 0) {
                            LogUtils.d(TAG,
                                    "sendRecoveryPassword, Invalid PolicyKey!!!");
                            continue;
                        }
                        Policy policy = Policy.restorePolicyWithId(mContext, policyKey);
                        // Accounts with no policy row, or whose policy has recovery disabled, are
                        // skipped without counting as failures.
                        if (policy != null && policy.mPasswordRecoveryEnabled) {
                            int result;
                            try {
                                // Mark the account as pending until the server accepts the password.
                                setPendingFlag(accountId, accountFlags, true);
                                // A result of 0 or more clears the pending state and moves on
                                // without touching retryDelay; a negative result falls through to
                                // the switch below.
                                result = MotoExchangeServiceProxy.getInstance(mContext)
                                        .sendRecoveryPassword(accountId, recoveryPassword);
                                LogUtils.d(TAG, "Account ID: " + accountId + " result: " + (result >= 0));
                                if (result >= 0) {
                                    LogUtils.d(TAG, "Setting recovery password successful");
                                    // Reset pending flag
                                    setPendingFlag(accountId, accountFlags, false);
                                    continue;
                                }
                            } catch (Exception e) {
                                LogUtils.e(TAG,
                                        "Unknown Error in sending recovery password to Exchange server!!! " + e);
                                // An exception is mapped to -99, so it takes the default branch
                                // like any other failure.
                                result = -99;
                            }
                            // retryDelay is shared across accounts. A -6 always sets 10000, while
                            // any other failure sets 60000 only if no delay was set yet. Results
                            // -1 then -6 end at 10000, and -6 then -1 also stay at 10000 because
                            // the second failure finds a non-zero delay.
                            switch (result) {
                                case -6:
                                    retryDelay = PASSWORD_RECOVERY_RETRY_DELAY_ACCOUNT_NOT_READY;
                                    break;
                                default:
                                    if (retryDelay == PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY) {
                                        retryDelay = PASSWORD_RECOVERY_RETRY_DELAY_ERROR;
                                    }
                                    break;
                            }
                        }
                    }
                } finally {
                    c.close();

                    // When no account failed, the cache is cleared through the empty-string path
                    // of setStoredRecoveryPassword. Otherwise one delayed message makes the
                    // handler request code 104 again, and a call with that code reads the cached
                    // password.
                    if (retryDelay == PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY) {
                        // Clear the cached password.
                        LogUtils.d(TAG,
                                "All required password updates were successful. Clearing the cached password.");
                        EmailDPM.getInstance(mContext).setStoredRecoveryPassword("");
                    } else {
                        LogUtils.d(TAG, "Password could not be updated in server for atleast one account. retry after: "
                                        + retryDelay);
                        mPwdRecoveryRetryHandler.sendEmptyMessageDelayed(
                                PASSWORD_RECOVERY_RETRY_DELAY_NO_RETRY, retryDelay);
                    }
                }
            } else {
                LogUtils.d(TAG, "sendRecoveryPassword, Password not sufficient do not update recovery password");
                // Device password does not meet the requirements yet; keep the
                // cached password and put the affected accounts on hold.
                requestUpdatePolicies();
            }
        }
    }

    /**
     * Sets the hold flag on each account whose policyKey appears in the clause from
     * buildSelection, that is, each account under a policy with a password mode above zero. An
     * empty clause, returned when the policy query gives no cursor, skips the account query.
     */
    private void requestUpdatePolicies() {
        String selection = buildSelection();
        if (!TextUtils.isEmpty(selection)) {
            Cursor c = null;
            try {
                c =
                        mContext.getContentResolver().query(Account.CONTENT_URI,
                                Account.ID_PROJECTION, selection, null,
                                null);
                if (c == null) {
                    LogUtils.d(TAG, "requestUpdatePolicies : Account cursor is null");
                    return;
                }
                while (c.moveToNext()) {
                    long accountId = c.getLong(0);
                    LogUtils.d(TAG, "requestUpdatePolicies Account Id: " + accountId);
                    SecurityPolicy.setAccountHoldFlag(mContext, accountId, true);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

    }

    /**
     * Returns true if there are accounts with password recovery policies and password not set.
     */
    boolean hasAccountsWithRecoveryPolicyAndPwdNotSet() {
        // Applies the same filters as the sending loop (pending bit clear, non-zero policyKey,
        // recovery enabled) and stops at the first match. A null cursor or any exception yields
        // false, which lets the caller skip sending.
        LogUtils.d(TAG, "Checking if there are accounts with recovery pwd policy but pwd not set.");
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    Account.CONTENT_URI,
                    PASSWORD_RECOVERY_ACCOUNTS_PROJECTION,
                    WHERE_SET_RECOVERY_PASSWORD_PENDING,
                    null, null);

            if (c == null) {
                LogUtils.d(TAG, "hasAccountsWithRecoveryPolicyAndPwdNotSet : cursor is null");
                return false;
            }
            while (c.moveToNext()) {
                long policyKey = c.getLong(POLICY_KEY_INDEX);
                long accountId = c.getLong(ACCOUNT_ID_INDEX);
                int accountFlags = c.getInt(ACCOUNT_FLAGS_INDEX);
                LogUtils.d(TAG, "Account Flags: " + accountFlags);
                LogUtils.d(TAG, "Account Id: " + accountId);
                LogUtils.d(TAG, "Policy Key: " + policyKey);

                if (policyKey == 0) {
                    continue;
                }

                Policy policy = Policy.restorePolicyWithId(mContext, policyKey);
                if (policy != null && policy.mPasswordRecoveryEnabled) {
                    LogUtils.d(TAG, "Found account that needs password to be set on server.");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LogUtils.e(TAG, "This should never happen. " + e);
            return false;
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }

    // A cleared 0x4000 flag bit marks the recovery password as still pending.
    void setPendingFlag(long accountId, int accountFlags, boolean enable) {
        ContentValues contentValue = new ContentValues();
        // Passing true clears the bit and false sets it. For flags 0x4001, true stores 0x0001 and
        // false stores 0x4001. The value is built from flags read earlier, so it replaces the
        // whole flags column, including other bits changed since that read.
        accountFlags = !enable ? accountFlags | 0x4000
                : accountFlags & ~0x4000;
        contentValue.put("flags", accountFlags);
        Account.update(mContext, Account.CONTENT_URI, accountId, contentValue);
    }

    /* Build search critera */
    private String buildSelection() {
        // Builds an IN clause from the ids of policies whose passwordMode is above zero; ids 3 and
        // 7 give policyKey in (3,7). The separator starts empty and becomes a comma after the
        // first id, so no leading comma appears. An empty string is returned only when the query
        // gives no cursor.
        Cursor c = null;
        try {
            // first get all policies where at least pin is enabled
            c = mContext.getContentResolver().query(Policy.CONTENT_URI, Policy.ID_PROJECTION,
                    "passwordMode>0", null,
                    null);

            if (c == null) {
                LogUtils.d(TAG, "buildSelection : Policy cursor is null");
                return "";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("policyKey");
            sb.append(" in (");
            String separator = "";
            while (c.moveToNext()) {
                Long policyId = c.getLong(0);
                sb.append(separator);
                sb.append(policyId);
                separator = ",";
            }
            sb.append(')');
            LogUtils.i(TAG, "buildSelection policyId = " + sb.toString());
            return sb.toString();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /*
     * Re-check the recovery password after the policies changed.
    */
    public void onPoliciesUpdated() {
        // Only requests code 105, ON_POLICIES_UPDATED; the password check itself is not done here.
        EmailBroadcastProcessorService.processDevicePolicyMessage(
                mContext, 105);
    }
}
