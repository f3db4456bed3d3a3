/*
 * Extends the base security policy with a vendor device policy manager that can restrict
 * bluetooth, wifi, storage card, text messaging, browser, consumer and POP3/IMAP email, internet
 * sharing, roaming sync, password recovery and password complexity. Account policies are folded
 * into one aggregate through the base class hooks motoInitAggregatePolicy,
 * motoUpdateAggregatePolicyFromDb and motoFixAggregatePolicy. setActivePolicies pushes that
 * aggregate to the manager, and getInactiveReasons compares it with what the manager reports to
 * add extra inactive-reason bits. Every vendor path is guarded by
 * MotDevicePolicyManager.AVAILABLE; when it is false the vendor manager and recovery helper stay
 * null and base behaviour applies. The nested PolicyAdmin receiver turns vendor broadcasts into
 * numbered device policy messages, the same values motoOnDeviceAdminReceiveMessage handles to
 * remove restricted accounts or send the recovery password.
 */
package com.android.email;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.email.provider.AccountReconciler;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailBroadcastProcessorService;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.android.mail.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;
import com.motorola.email.mmi.epm.EmailDPM;
import com.motorola.email.mmi.epm.MotDeviceAdminInfo;
import com.motorola.email.mmi.epm.MotDevicePolicyManager;
import com.motorola.email.policy.PasswordRecovery;
import com.motorola.email.policy.PolicyUtils;

/**
 * SecurityPolicy extended with the Motorola enterprise device policies
 * (bluetooth, wifi, storage card, messaging, browser, account types, password recovery, ...).
 */

public class MotSecurityPolicy extends SecurityPolicy {

    private static final String TAG = "Email/MotSecurityPolicy";
    /**
     * Application context taken from the constructor; used for EmailDPM lookups, posting device
     * policy messages and the recovery helper.
     */
    private Context mContext = null;
    /**
     * Both this helper and mMotDPM stay null unless MotDevicePolicyManager.AVAILABLE is true,
     * which is why every use below sits behind that check.
     */
    private PasswordRecovery mPasswordRecoveryHelper = null;
    private MotDevicePolicyManager mMotDPM = null;

    // True only if the policies have been updated recently
    private boolean mPoliciesJustUpdated = false;

    private static final int AOSP_INACTIVE_REASONS_LAST = 16;

    // Moto specific Inactive reasons
    public static final int INACTIVE_NEED_DISABLE_BLUETOOTH = 64;
    /**
     * Each reason is its own power-of-two bit, from 64 for bluetooth up to 32768, so several can
     * be ORed into one int and tested separately with a mask, as isActive does.
     */
    public static final int INACTIVE_NEED_BLOCK_WIFI = 128;
    public static final int INACTIVE_NEED_BLOCK_SD_CARD = 256;
    public static final int INACTIVE_NEED_BLOCK_TEXT_MESSAGING = 512;
    public static final int INACTIVE_NEED_BLOCK_BROWSER = 1024;
    public static final int INACTIVE_NEED_DISABLE_CONSUMER_EMAIL = 2048;
    public static final int INACTIVE_NEED_DISABLE_INTERNET_SHARING = 4096;
    public static final int INACTIVE_NEED_DISABLE_POP3_IMAP_EMAIL = 8192;
    public static final int INACTIVE_NEED_PASSWORD_RECOVERY = 16384;
    public static final int INACTIVE_NEED_MANUAL_SYNC_ROAMING = 32768;

    private static final int AVAILABLE_BITS_FOR_MOTO_INACTIVE_REASONS = 26;

    // Moto Added Constants
    private static final int MOT_DEVICE_ADMIN_MESSAGE_BASE = 100;
    /**
     * Message codes sit above MOT_DEVICE_ADMIN_MESSAGE_BASE, giving 101 to 106; they are posted
     * through EmailBroadcastProcessorService.processDevicePolicyMessage and switched on in
     * motoOnDeviceAdminReceiveMessage.
     */
    private static final int MOT_DEVICE_ADMIN_MESSAGE_POP3IMAP4_STATUS_CHANGED = (1 + MOT_DEVICE_ADMIN_MESSAGE_BASE);
    private static final int MOT_DEVICE_ADMIN_MESSAGE_CONSUMER_EMAIL_STATUS_CHANGED = (2 + MOT_DEVICE_ADMIN_MESSAGE_BASE);
    public static final int MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_PWD_CHANGE = (3 + MOT_DEVICE_ADMIN_MESSAGE_BASE);
    public static final int MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_PENDING = (4 + MOT_DEVICE_ADMIN_MESSAGE_BASE);
    public static final int MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_POLICIES_UPDATED = (5 + MOT_DEVICE_ADMIN_MESSAGE_BASE);
    public static final int MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_RECOVERY_PWD_SAVE = (6 + MOT_DEVICE_ADMIN_MESSAGE_BASE);

    // Moto policies that must be granted for the admin to count as active
    private static final int [] MOTO_SUPPORTED_POLICY_IDS = {
            MotDeviceAdminInfo.USES_POLICY_ALLOW_BLUETOOTH,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_WIFI,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_SD_CARD,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_TEXT_MESSAGE,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_BROWSER,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_CONSUMER_EMAIL,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_INTERNET_SHARING,
            MotDeviceAdminInfo.USES_POLICY_ALLOW_POP_IMAP_EMAIL,
            MotDeviceAdminInfo.USES_POLICY_DATA_SYNC_SET};

    /**
     * Creates the policy and, when available, the Moto device policy manager and
     * password recovery helper.
     */
    MotSecurityPolicy(Context context) {
        // The vendor manager receives the context passed in, while the recovery helper receives
        // the application context plus this policy object.
        super(context);
        mContext = context.getApplicationContext();
        // When this is false, getMotDPM returns null, so callers must test AVAILABLE before
        // touching the manager or the helper.
        if (MotDevicePolicyManager.AVAILABLE) {
            mMotDPM = new MotDevicePolicyManager(context);
            mPasswordRecoveryHelper = new PasswordRecovery(mContext, this);
        }
    }

    /**
     * Returns the result of the base check; in debug builds the reasons for Moto
     * policies not being active are logged as well.
     */
    @Override
    public boolean isActive(Policy policy) {
        // Only this base result is returned; the vendor reasons computed below are written to the
        // log in debug builds and never change the answer.
        final boolean adminActive = super.isActive(policy);
        if (MailActivityEmail.DEBUG) {
            //Log reason(s) for account not being active.
            int inactiveReasons = 0;
            // When the admin is not active, inactiveReasons stays 0 and nothing is logged.
            if (isActiveAdmin()) {
                inactiveReasons = getInactiveReasonsForMotoPolicies(policy);
            }

            if (inactiveReasons != 0) {
                // Each set bit appends its phrase in a fixed order; for example reasons 128 | 512
                // = 640 logs "block wifi block text_messaging ".
                final StringBuilder sb = new StringBuilder("isActive for " +
                        policy + ": FALSE -> ");
                if ((inactiveReasons & INACTIVE_NEED_DISABLE_BLUETOOTH) != 0) {
                    sb.append("disable bluetooth ");
                }
                if ((inactiveReasons & INACTIVE_NEED_BLOCK_WIFI) != 0) {
                    sb.append("block wifi ");
                }
                if ((inactiveReasons & INACTIVE_NEED_BLOCK_SD_CARD) != 0) {
                    sb.append("block sd_card");
                }
                if ((inactiveReasons & INACTIVE_NEED_BLOCK_TEXT_MESSAGING) != 0) {
                    sb.append("block text_messaging ");
                }
                if ((inactiveReasons & INACTIVE_NEED_BLOCK_BROWSER) != 0) {
                    sb.append("block browser ");
                }
                if ((inactiveReasons & INACTIVE_NEED_DISABLE_CONSUMER_EMAIL) != 0) {
                    sb.append("disable consumer_email ");
                }
                if ((inactiveReasons & INACTIVE_NEED_DISABLE_INTERNET_SHARING) != 0) {
                    sb.append("disable internet_sharing ");
                }
                if ((inactiveReasons & INACTIVE_NEED_DISABLE_POP3_IMAP_EMAIL) != 0) {
                    sb.append("disable pop3_imap ");
                }
                if ((inactiveReasons & INACTIVE_NEED_PASSWORD_RECOVERY) != 0) {
                    sb.append("password recovery ");
                }
                if ((inactiveReasons & INACTIVE_NEED_MANUAL_SYNC_ROAMING) != 0) {
                    sb.append("need manual sync on roaming");
                }
                LogUtils.d(TAG, sb.toString());
            }
        }
        return adminActive;
    }

    /**
     * @return a bit field with the reason(s) we are inactive (zero if we are active)
     */
    @Override
    public int getInactiveReasons(Policy policy) {
        int reasons = super.getInactiveReasons(policy);

        // The vendor checks are skipped only when the base result is exactly
        // INACTIVE_NEED_ACTIVATION; if that bit arrives together with other bits the checks still
        // run. A base result of 0 also runs them, so a device passing every base check can still
        // be reported inactive.
        if (reasons != INACTIVE_NEED_ACTIVATION) {
            // Executing the policy required here only if needed.
            reasons |= getInactiveReasonsForMotoPolicies(policy);
        }

        return reasons;
    }

    private int getInactiveReasonsForMotoPolicies(Policy policy) {
        int reasons = 0;
        // A null policy means "check against the aggregate of all accounts".
        if (policy == null) {
            policy = getAggregatePolicy();
        }

        // Identity comparison: only the shared NO_POLICY object short-circuits to 0.
        if (policy == Policy.NO_POLICY) {
            // no policy to be set, so account is active
            reasons = 0;
        } else {
            if (MotDevicePolicyManager.AVAILABLE) {
                // Each restriction reason is raised when the policy demands the restriction but
                // the manager still reports the feature allowed. For bluetooth any value below 2
                // counts as restricted, so a policy value of 1 while bluetooth is still allowed
                // adds 64.
                if (policy.mAllowBluetooth < 2
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_BLUETOOTH)) {
                    reasons |= INACTIVE_NEED_DISABLE_BLUETOOTH;
                }

                if (policy.mDontAllowWiFi
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_WIFI)) {
                    reasons |= INACTIVE_NEED_BLOCK_WIFI;
                }

                if (policy.mDontAllowStorageCard
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_SD_CARD)) {
                    reasons |= INACTIVE_NEED_BLOCK_SD_CARD;
                }

                if (policy.mDontAllowTextMessaging
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_TEXT_MESSAGE)) {
                    reasons |= INACTIVE_NEED_BLOCK_TEXT_MESSAGING;
                }

                if (policy.mDontAllowBrowser
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_BROWSER)) {
                    reasons |= INACTIVE_NEED_BLOCK_BROWSER;
                }

                if (policy.mDontAllowConsumerEmail
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_CONSUMER_EMAIL)) {
                    reasons |= INACTIVE_NEED_DISABLE_CONSUMER_EMAIL;
                }

                if (policy.mDontAllowInternetSharing
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_INTERNET_SHARING)) {
                    reasons |= INACTIVE_NEED_DISABLE_INTERNET_SHARING;
                }

                if (policy.mDontAllowPop3Imap
                        && getMotDPM().isPolicyAllowed(getAdminComponent(),
                                MotDevicePolicyManager.POLICY_ALLOW_POP3IMAP4EMAIL)) {
                    reasons |= INACTIVE_NEED_DISABLE_POP3_IMAP_EMAIL;
                }

                // These two checks are inverted: the reason is raised when the policy requires the
                // feature and the manager reports it not enabled.
                if (policy.mPasswordRecoveryEnabled
                        && !getMotDPM().isPasswordRecoveryEnabled(getAdminComponent())) {
                    reasons |= INACTIVE_NEED_PASSWORD_RECOVERY;
                }

                if (policy.mRequireManualSyncWhenRoaming
                        && !getMotDPM().getManualDataSyncinRoaming(getAdminComponent())) {
                    reasons |= INACTIVE_NEED_MANUAL_SYNC_ROAMING;
                }
                // Unlike the checks above, this raises the base INACTIVE_NEED_PASSWORD (4) rather
                // than a Moto reason constant. It fires only when the policy asks for complexity
                // and the device minimum is lower, e.g. device 2 against policy 3; a device minimum
                // of 3 or more clears it.
                if ((policy.mPasswordComplexChars > 0)
                        && (getMotDPM().getPasswordMinimumComplexity(getAdminComponent()) < policy.mPasswordComplexChars)) {
                    reasons |= INACTIVE_NEED_PASSWORD;
                }

            }
        }

        return reasons;
    }

    /**
     * Removes the Moto admin when no policy applies; otherwise sets the base policies and
     * then applies the Moto specific parts of the aggregate policy.
     */
    @Override
    public void setActivePolicies() {
        // Fetched once and used both for the removal test and for every setting pushed below.
        final Policy aggregatePolicy = getAggregatePolicy();

        // With the vendor manager present, NO_POLICY removes the admin and super.setActivePolicies
        // is not called at all; without the manager, NO_POLICY falls through to the base path.
        if ((aggregatePolicy == Policy.NO_POLICY) && MotDevicePolicyManager.AVAILABLE) {
            getMotDPM().removeActiveAdmin(getAdminComponent());
        } else {
            super.setActivePolicies();

            // Vendor settings are pushed only after the base policies are applied and the admin
            // passes isActiveAdmin, which also demands every supported vendor grant.
            if (isActiveAdmin() && MotDevicePolicyManager.AVAILABLE) {
                // Only the exact value 2 allows bluetooth; because aggregation takes the minimum,
                // a 0 or 1 from any single account disables it.
                boolean isEnabledBT = aggregatePolicy.mAllowBluetooth == 2;
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_BLUETOOTH, isEnabledBT);
                // Policy fields are phrased as "don't allow", so each is negated into the allow
                // flag the manager expects.
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_WIFI,
                        !aggregatePolicy.mDontAllowWiFi);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_SD_CARD,
                        !aggregatePolicy.mDontAllowStorageCard);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_TEXT_MESSAGE,
                        !aggregatePolicy.mDontAllowTextMessaging);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_BROWSER,
                        !aggregatePolicy.mDontAllowBrowser);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_CONSUMER_EMAIL,
                        !aggregatePolicy.mDontAllowConsumerEmail);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_INTERNET_SHARING,
                        !aggregatePolicy.mDontAllowInternetSharing);
                setAllowPolicies(MotDevicePolicyManager.POLICY_ALLOW_POP3IMAP4EMAIL,
                        !aggregatePolicy.mDontAllowPop3Imap);

                // These three settings go straight to the manager, with no local mirror in
                // EmailDPM.
                getMotDPM().setPasswordRecoveryEnabled(getAdminComponent(), aggregatePolicy.mPasswordRecoveryEnabled);
                getMotDPM().setManualDataSyncinRoaming(getAdminComponent(), aggregatePolicy.mRequireManualSyncWhenRoaming);
                getMotDPM().setPasswordMinimumComplexity(getAdminComponent(), aggregatePolicy.mPasswordComplexChars);
            }

        }

    }

    private void setAllowPolicies(int policyId, boolean isAllow){
        // The manager is updated first; the switch then mirrors the POP/IMAP and consumer email
        // flags into the local EmailDPM store.
        getMotDPM().setAllowPolicies(getAdminComponent(), policyId, isAllow);

        EmailDPM edpm = EmailDPM.getInstance(mContext);
        switch (policyId) {

            case MotDevicePolicyManager.POLICY_ALLOW_POP3IMAP4EMAIL: {
                // Comparing before writing means repeating the same value posts nothing; only an
                // actual change stores the flag and posts message 101, which
                // motoOnDeviceAdminReceiveMessage routes to enforceAccountTypeRestrictionPolicy.
                boolean currIsAllow = edpm.isPopImapAllowed();

                if (currIsAllow != isAllow) {
                  edpm.setPopImapAllowed(isAllow);
                  EmailBroadcastProcessorService.processDevicePolicyMessage(mContext,
                          MOT_DEVICE_ADMIN_MESSAGE_POP3IMAP4_STATUS_CHANGED);
                }
                break;
            }

            case MotDevicePolicyManager.POLICY_ALLOW_CONSUMER_EMAIL:
                 // For consumer email only the local flag is updated here; its status-changed
                 // message is posted by PolicyAdmin.onConsumerEmailStatusChanged once the manager
                 // reports result 0.
                 boolean currIsAllow = edpm.isConsumerEmailAllowed();
                 if (currIsAllow != isAllow) {
                     edpm.setConsumerEmailAllowed(isAllow);
                 }
        }
    }

    /**
     * Computes the aggregate policy and clears the "just updated" flag.
     */
    @Override
    @VisibleForTesting
    Policy computeAggregatePolicy() {
        Policy policy = super.computeAggregatePolicy();
        // Cleared only after the base computation returns, so anything that computation calls,
        // such as motoFixAggregatePolicy, still sees the value set by policiesUpdated.
        mPoliciesJustUpdated = false;
        return policy;
    }

    /**
     * Receives notification that policies may have been changed.
     */
    @Override
    public void policiesUpdated() {
        // Set before calling the base so that work started by the base update sees the policies as
        // just updated.
        mPoliciesJustUpdated = true;
        super.policiesUpdated();
    }

    @Override
    public boolean isActiveAdmin() {
        boolean status = super.isActiveAdmin();
        if (MotDevicePolicyManager.AVAILABLE) {
            // The non-short-circuit & means isAdminActive is queried even when the base check
            // already failed; the result then remains false.
            status = status & getMotDPM().isAdminActive(getAdminComponent());
            if (status) {
                // now ensure that every supported Moto policy has been granted
                for (int policyId : MOTO_SUPPORTED_POLICY_IDS) {
                    // Policies the device does not support are skipped; the first supported policy
                    // without a grant ends the loop with false, e.g. wifi supported but not
                    // granted makes the admin inactive even though the base admin is active.
                    if (getMotDPM().isPolicySupported(policyId)
                            && !getMotDPM().hasGrantedPolicy(getAdminComponent(), policyId)) {
                        LogUtils.i(TAG, "isActiveAdmin : failed for policy : " + policyId);
                        status = false;
                        break;
                    }
                }
            }
        }
        LogUtils.d(TAG, "isActiveAdmin : returning : " + status);
        return status;
    }

    @Override
    protected ComponentName newAdminComponentName(Context context) {
        // Naming the nested PolicyAdmin makes the admin component the receiver below, so vendor
        // broadcasts reach its onReceive.
        return new ComponentName(context, PolicyAdmin.class);
    }

    /**
     * Resets the Moto specific fields of the aggregate policy to their least
     * restrictive values.
     *
     * @param aggregatePolicy the policy being aggregated
     */
    @Override
    protected void motoInitAggregatePolicy(Policy aggregatePolicy) {
        // Least restrictive starting values; motoUpdateAggregatePolicyFromDb can only tighten
        // them, lowering bluetooth by minimum and ORing the booleans.
        aggregatePolicy.mAllowBluetooth = 2;
        aggregatePolicy.mDontAllowWiFi = false;
        aggregatePolicy.mDontAllowStorageCard = false;
        aggregatePolicy.mDontAllowTextMessaging = false;
        aggregatePolicy.mDontAllowBrowser = false;
        aggregatePolicy.mDontAllowConsumerEmail = false;
        aggregatePolicy.mDontAllowInternetSharing = false;
        aggregatePolicy.mDontAllowPop3Imap = false;
        aggregatePolicy.mPasswordRecoveryEnabled = false;
        aggregatePolicy.mRequireManualSyncWhenRoaming = false;
    }

    @Override
    protected void motoUpdateAggregatePolicyFromDb(Policy aggregatePolicy, Policy policy) {
        if (MotDevicePolicyManager.AVAILABLE) {
            // Values above 2 are ignored. Example: aggregate 2, account with 1 gives 1; a later
            // account with 2 keeps 1; an account with 3 is skipped and leaves 1.
            if (policy.mAllowBluetooth <= 2) {
                aggregatePolicy.mAllowBluetooth = 
                        Math.min(policy.mAllowBluetooth, aggregatePolicy.mAllowBluetooth);
            }
            // A restriction demanded by any one account holds for the aggregate, and no later
            // account can clear it.
            aggregatePolicy.mDontAllowWiFi |= policy.mDontAllowWiFi;
            aggregatePolicy.mDontAllowStorageCard |= policy.mDontAllowStorageCard;
            aggregatePolicy.mDontAllowTextMessaging |= policy.mDontAllowTextMessaging;
            aggregatePolicy.mDontAllowBrowser |= policy.mDontAllowBrowser;
            aggregatePolicy.mDontAllowConsumerEmail |= policy.mDontAllowConsumerEmail;
            aggregatePolicy.mDontAllowInternetSharing |= policy.mDontAllowInternetSharing;
            aggregatePolicy.mDontAllowPop3Imap |= policy.mDontAllowPop3Imap;
            aggregatePolicy.mPasswordRecoveryEnabled |= policy.mPasswordRecoveryEnabled;
            aggregatePolicy.mRequireManualSyncWhenRoaming |= policy.mRequireManualSyncWhenRoaming;
        }
    }

    @Override
    protected void motoFixAggregatePolicy(Policy aggregatePolicy) {
        if (MotDevicePolicyManager.AVAILABLE) {
            // adjust password recovery to consider its immediate save flag
            if (aggregatePolicy.mPasswordRecoveryEnabled && mPoliciesJustUpdated) {
                mPasswordRecoveryHelper.onPoliciesUpdated();
            }
        }
    }

    /**
     * We have received a message that something interesting has happened with the DevicePolicyManager.
     * Figure out what it is, and do something about it
     * @param message one of the MOT(O)_DEVICE_ADMIN_MESSAGE_* values above.
     */
    @Override
    protected void motoOnDeviceAdminReceiveMessage(int message) {
        if (MotDevicePolicyManager.AVAILABLE) {
            // Message values not listed here fall through and are ignored.
            switch (message) {
                case MOT_DEVICE_ADMIN_MESSAGE_POP3IMAP4_STATUS_CHANGED:
                case MOT_DEVICE_ADMIN_MESSAGE_CONSUMER_EMAIL_STATUS_CHANGED:
                    enforceAccountTypeRestrictionPolicy(mContext, message);
                    break;
                case MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_PENDING:
                case MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_PWD_CHANGE:
                case MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_POLICIES_UPDATED:
                case MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_RECOVERY_PWD_SAVE:
                    // The recovery password is sent only while the admin is fully active and the
                    // aggregate still requires recovery; otherwise the message is dropped.
                    if (isActiveAdmin() && getAggregatePolicy().mPasswordRecoveryEnabled) {
                        mPasswordRecoveryHelper.sendRecoveryPassword(message);
                    }
                    break;
            }
        }
    }

    @Override
    public Intent getAddAdminIntent(String explanation) {
        Intent intent;
        if (MotDevicePolicyManager.AVAILABLE) {
            // Vendor add-admin action carrying the admin component and the explanation as extras;
            // without the vendor manager the base intent is returned.
            intent = new Intent("com.motorola.app.action.ADD_DEVICE_ADMIN");
            intent.putExtra("com.motorola.app.extra.DEVICE_ADMIN", getAdminComponent());
            intent.putExtra("com.motorola.app.extra.ADD_EXPLANATION", explanation);
        } else {
            intent = super.getAddAdminIntent(explanation);
        }

        return intent;
    }

    /**
     * Returns null when MotDevicePolicyManager.AVAILABLE is false, because the constructor never
     * creates the manager then.
     */
    public MotDevicePolicyManager getMotDPM() {
        return mMotDPM;
    }

    @Override
    public DevicePolicyManager getDPM() {
        return super.getDPM();
    }

    private void enforceAccountTypeRestrictionPolicy(Context context, int message) {
        boolean restrictedAccountTypeFound = false;
        // Accounts are removed only when the manager now reports the account type disallowed; a
        // status change to "allowed" leaves every account in place.
        switch (message) {
            case MOT_DEVICE_ADMIN_MESSAGE_POP3IMAP4_STATUS_CHANGED:
                if (!getMotDPM().isPolicyAllowed(getAdminComponent(),
                        MotDevicePolicyManager.POLICY_ALLOW_POP3IMAP4EMAIL)) {
                    restrictedAccountTypeFound = true;
                }
                break;
            case MOT_DEVICE_ADMIN_MESSAGE_CONSUMER_EMAIL_STATUS_CHANGED:
                if (!getMotDPM().isPolicyAllowed(getAdminComponent(),
                        MotDevicePolicyManager.POLICY_ALLOW_CONSUMER_EMAIL)) {
                    restrictedAccountTypeFound = true;
                }
            break;
        }
        if (restrictedAccountTypeFound) {
            final ContentResolver cr = context.getContentResolver();
            // Selects the ids of accounts whose policyKey is 0; accounts with a non-zero or null
            // policyKey are never considered.
            Cursor c = cr.query(Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "policyKey IS NOT NULL AND policyKey=0", null, null);
            int deletedCounter = 0;
            try {
                while (c.moveToNext()) {
                    long accountId = c.getLong(0);
                    Account.restoreAccountWithId(context, accountId);
                    boolean shouldAccountBeDeleted = false;
                    switch (message) {
                        case MOT_DEVICE_ADMIN_MESSAGE_POP3IMAP4_STATUS_CHANGED:
                            LogUtils.w(TAG, "Enforcing policy that does not allow POP3/IMAP "
                                            + "accounts; deleting all such accounts.");
                            String protocol = Account.getProtocol(context, accountId);
                            // For the POP/IMAP message only accounts whose protocol is "imap" or
                            // "pop3" are deleted; for the consumer email message every matched
                            // account is deleted.
                            shouldAccountBeDeleted = "imap".equals(protocol)
                                    || "pop3".equals(protocol);
                            break;
                        case MOT_DEVICE_ADMIN_MESSAGE_CONSUMER_EMAIL_STATUS_CHANGED:
                            LogUtils.w(TAG, "Enforcing policy that does not allow Consumer "
                                            + "Email accounts; deleting all such accounts.");
                            shouldAccountBeDeleted = true;
                            break;
                    }
                    if (shouldAccountBeDeleted) {
                        final Uri uri = EmailProvider.uiUri("uiaccount", accountId);
                        // Deletion goes through the EmailProvider ui account URI, and only
                        // deletions made this way are counted.
                        cr.delete(uri, null, null);
                        deletedCounter++;
                    }
                }
            } finally {
                // The cursor is closed even if a delete throws, and reconciling plus the toast run
                // whenever at least one account was deleted, even if the loop ended early.
                c.close();
                if (deletedCounter > 0) {
                AccountReconciler.reconcileAccounts(context);
                    String restrictedAcountTypes = PolicyUtils
                            .getRestrictedAccountTypesString(context,
                                    getAggregatePolicy());
                    // The toast lists the restricted account types derived from the current
                    // aggregate policy.
                    String notifyMessage = context.getString(
                            R.string.motorola_account_types_not_allowed_removal_notify_message_fmt,
                            restrictedAcountTypes);
                    Utility.showToast(context, notifyMessage);
                }
            }
        }
    }

    /**
     * Handles Moto device administration broadcasts; extends the AOSP PolicyAdmin.
     */

    public static class PolicyAdmin extends SecurityPolicy.PolicyAdmin {
        /**
         * Result-extra key under which onReceive returns the warning from onDisableRequested.
         */
        public final static String MOTDPM_EXTRA_DISABLE_WARNING = "com.motorola.app.extra.DISABLE_WARNING";

        /**
         * These vendor actions are matched in onReceive before the base receiver gets the intent.
         */
        public final static String MOTDPM_ACTION_DEVICE_ADMIN_ENABLED =
            "com.motorola.app.action.DEVICE_ADMIN_ENABLED";

        public final static String MOTDPM_ACTION_DEVICE_ADMIN_DISABLE_REQUESTED =
            "com.motorola.app.action.DEVICE_ADMIN_DISABLE_REQUESTED";

        public final static String MOTDPM_ACTION_DEVICE_ADMIN_DISABLED =
            "com.motorola.app.action.DEVICE_ADMIN_DISABLED";

        public final static String MOTDPM_ACTION_RECOVERY_PASSWORD_SAVE =
            "com.motorola.app.action.ACTION_RECOVERY_PASSWORD_SAVE";

        public final static String MOTDPM_ACTION_EPM_RESULT_RETURN =
            "com.motorola.app.action.ACTION_EPM_RESULT_RETURN";

        @Override
        public void onEnabled(Context context, Intent intent) {
            super.onEnabled(context, intent);
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            super.onDisabled(context, intent);

            if (MotDevicePolicyManager.AVAILABLE) {
                // After base handling, local policy state kept by EmailDPM is cleared, but only
                // when the vendor manager exists.
                EmailDPM.getInstance(context).clearAllLocalEmailPolicies();
            }
        }

        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            return super.onDisableRequested(context, intent);
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            super.onPasswordChanged(context, intent);
            if (MotDevicePolicyManager.AVAILABLE) {
                LogUtils.d(TAG, "onPasswordChanged, send recovery password save");
                // Every password change posts the save-on-password-change message; whether the
                // recovery password is actually sent is decided in
                // motoOnDeviceAdminReceiveMessage.
                EmailBroadcastProcessorService.processDevicePolicyMessage(context,
                        MotSecurityPolicy.MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_PWD_CHANGE);
            }
        }

        @Override
        public void onPasswordExpiring(Context context, Intent intent) {
            super.onPasswordExpiring(context, intent);
        }

        public void onRecoveryPasswordSave(Context context, Intent intent){
            LogUtils.d(TAG, "onRecoveryPasswordSave");
            if (MotDevicePolicyManager.AVAILABLE) {
                // Posts message 106 so the recovery password can be sent after the manager asks
                // for a save.
                EmailBroadcastProcessorService.processDevicePolicyMessage(context,
                        MotSecurityPolicy.MOTO_DEVICE_ADMIN_MESSAGE_RECOVER_PASSWORD_SAVE_ON_RECOVERY_PWD_SAVE);
            }
        }

        /**
         * This handler and the wifi, storage card, POP/IMAP and internet sharing ones only log the
         * result code.
         */
        public void onBluetoothStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onBluetoothStatusChanged - error_code : " + error_code);
        }

        public void onWifiStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onWifiStatusChanged - error_code : " + error_code);
        }

        public void onSdcardStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onSdcardStatusChanged - error_code : " + error_code);
        }

        public void onPop3Imap4EmailStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onPop3Imap4EmailStatusChanged - error_code : " + error_code);
        }

        public void onConsumerEmailStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onConsumerEmailStatusChanged - error_code : " + error_code);
            // Only result code 0 posts message 102, which leads to removal of consumer email
            // accounts when the manager reports them disallowed; any other code is only logged.
            if (MotDevicePolicyManager.AVAILABLE && error_code == 0) {
                EmailBroadcastProcessorService.processDevicePolicyMessage(context,
                        MOT_DEVICE_ADMIN_MESSAGE_CONSUMER_EMAIL_STATUS_CHANGED);
            }
        }

        public void onInternetSharingStatusChanged(Context context, int error_code) {
            LogUtils.i(TAG, "onInternetSharingStatusChanged - error_code : " + error_code);
        }

        private void onResultCodeReturn(Context context, Intent intent) {
            // Both extras default to 0 when absent; a policy name not listed in the switch is
            // ignored.
            int error_code = intent.getIntExtra("result_code", 0);
            int policyName = intent.getIntExtra("policy_name", 0);
            switch (policyName) {
                case MotDevicePolicyManager.POLICY_ALLOW_BLUETOOTH :
                    onBluetoothStatusChanged(context, error_code);
                    break;
                case MotDevicePolicyManager.POLICY_ALLOW_WIFI :
                    onWifiStatusChanged(context, error_code);
                    break;
                case MotDevicePolicyManager.POLICY_ALLOW_SD_CARD :
                    onSdcardStatusChanged(context, error_code);
                    break;
                case MotDevicePolicyManager.POLICY_ALLOW_POP3IMAP4EMAIL :
                    onPop3Imap4EmailStatusChanged(context, error_code);
                    break;
                case MotDevicePolicyManager.POLICY_ALLOW_CONSUMER_EMAIL :
                    onConsumerEmailStatusChanged(context, error_code);
                    break;
                case MotDevicePolicyManager.POLICY_ALLOW_INTERNET_SHARING :
                    onInternetSharingStatusChanged(context, error_code);
                    break;
                default :
                    break;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Vendor actions are checked first; any other action goes to the base receiver.
            if (MOTDPM_ACTION_DEVICE_ADMIN_ENABLED.equals(action)) {
                onEnabled(context, intent);
            } else if (MOTDPM_ACTION_DEVICE_ADMIN_DISABLE_REQUESTED.equals(action)) {
                CharSequence res = onDisableRequested(context, intent);
                if (res != null) {
                    // Only a non-null warning is stored; getResultExtras(true) creates the result
                    // bundle if none exists yet.
                    getResultExtras(true).putCharSequence(MOTDPM_EXTRA_DISABLE_WARNING, res);
                }
            } else if (MOTDPM_ACTION_DEVICE_ADMIN_DISABLED.equals(action)) {
                onDisabled(context, intent);
            } else if (MOTDPM_ACTION_RECOVERY_PASSWORD_SAVE.equals(action)) {
                onRecoveryPasswordSave(context, intent);
            } else if (MOTDPM_ACTION_EPM_RESULT_RETURN.equals(action)) {
                onResultCodeReturn(context, intent);
            } else {
                super.onReceive(context, intent);
            }

        }

    }


}
