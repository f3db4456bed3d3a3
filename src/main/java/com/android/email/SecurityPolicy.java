/*
 * Decides whether the device meets the combined security policy of all email accounts, and pushes
 * that policy to the platform DevicePolicyManager through the app's device administrator.
 * getAggregatePolicy caches the merge that computeAggregatePolicy builds from every stored Policy
 * row, and policiesUpdated drops that cache so the next read merges again. isActive and
 * getInactiveReasons compare the merged policy, or a given one, with what the DevicePolicyManager
 * reports, while setActivePolicies writes the merged values to it. Enabling the admin makes
 * PolicyAdmin send a message that ends in onDeviceAdminReceived, which applies the policies and,
 * if they are then met, clears the security hold of every held account.
 */
package com.android.email;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.email.service.EmailBroadcastProcessorService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.service.AutoSyncUpdaterService;

/**
 * The device side of the accounts' security policies: the policy of all accounts together
 * (the aggregate), whether the device meets it, and the app's device administrator that enforces
 * it. The vendor's extensions live in MotSecurityPolicy, which getInstance creates.
 */
public class SecurityPolicy {
    /** Reasons for getInactiveReasons, one bit each. */
    public static final int INACTIVE_NEED_ACTIVATION = 1;
    /**
     * Each reason is its own power of two, so several can be ORed into one result; for example 2 |
     * 4 = 6 means both the admin settings and the current password fall short.
     */
    public static final int INACTIVE_NEED_CONFIGURATION = 2;
    public static final int INACTIVE_NEED_PASSWORD = 4;
    public static final int INACTIVE_NEED_ENCRYPTION = 8;
    public static final int INACTIVE_PROTOCOL_POLICIES = 16;

    /** Messages of processDevicePolicyMessage; the vendor's start at 101. */
    public static final int DEVICE_ADMIN_MESSAGE_ENABLED = 1;

    /**
     * The number of milliseconds in a day, 86,400,000, used to turn a policy's expiration in days
     * into the millisecond timeout that the DevicePolicyManager takes.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * The process-wide instance, created lazily under the class lock in getInstance.
     */
    private static SecurityPolicy sInstance;

    /**
     * Holds the application context, so the long-lived singleton keeps no reference to an
     * Activity.
     */
    private final Context mContext;
    private DevicePolicyManager mDPM;
    private ComponentName mAdminName;
    /**
     * A null value means the merge must be redone. It is read and reset only under this object's
     * lock, in getAggregatePolicy and policiesUpdated.
     */
    private Policy mAggregatePolicy;

    SecurityPolicy(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The method is synchronized so that concurrent first calls still create a single instance.
     * That instance is always the MotSecurityPolicy subclass, not this class.
     */
    public static synchronized SecurityPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotSecurityPolicy(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs a message sent through EmailBroadcastProcessorService.processDevicePolicyMessage; once
     * the device meets the policy, the accounts on security hold are released.
     */
    public static void onDeviceAdminReceived(Context context, int message) {
        SecurityPolicy policy = getInstance(context);
        // ENABLED applies the aggregate to the device at once. Every other code goes to the
        // subclass hook, which does nothing in this class.
        if (message == DEVICE_ADMIN_MESSAGE_ENABLED) {
            policy.setActivePolicies();
        } else {
            policy.motoOnDeviceAdminReceiveMessage(message);
        }
        // Null asks about the aggregate. Held accounts are released only when the device now meets
        // it, so a policy that is still unmet leaves them on hold.
        if (policy.isActive(null)) {
            Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                    new String[] {"_id", "flags"}, null, null, null);
            try {
                while (c.moveToNext()) {
                    // Column 1 is "flags" and column 0 is "_id", following the projection order
                    // above.
                    if ((c.getInt(1) & Account.FLAGS_SECURITY_HOLD) != 0) {
                        setAccountHoldFlag(context, c.getLong(0), false);
                    }
                }
            } finally {
                // The cursor is closed in finally, so a failing update does not leak it.
                c.close();
            }
        }
    }

    DevicePolicyManager getDPM() {
        if (mDPM == null) {
            mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return mDPM;
    }

    /**
     * This is protected so that a subclass can name a different receiver; the default is
     * PolicyAdmin.
     */
    protected ComponentName newAdminComponentName(Context context) {
        return new ComponentName(context, PolicyAdmin.class);
    }

    public ComponentName getAdminComponent() {
        if (mAdminName == null) {
            mAdminName = newAdminComponentName(mContext);
        }
        return mAdminName;
    }

    /**
     * Synchronized together with policiesUpdated, so a reset and a recompute cannot interleave on
     * the cached field.
     */
    public synchronized Policy getAggregatePolicy() {
        if (mAggregatePolicy == null) {
            mAggregatePolicy = computeAggregatePolicy();
        }
        return mAggregatePolicy;
    }

    /**
     * The strictest value of each field over the policies of all accounts, or NO_POLICY when no
     * account has one. A limit of 0 means "none", so the smallest non-zero limit wins.
     */
    Policy computeAggregatePolicy() {
        Policy aggregate = new Policy();
        // The mode starts at 0, so max() takes the first policy's mode. The subclass hook may set
        // its own starting values before the merge.
        aggregate.mPasswordMode = 0;
        motoInitAggregatePolicy(aggregate);
        boolean found = false;
        Cursor c = mContext.getContentResolver().query(Policy.CONTENT_URI, Policy.ID_PROJECTION,
                null, null, null);
        try {
            while (c.moveToNext()) {
                // A row whose policy does not load is skipped and does not count toward found.
                Policy p = Policy.restorePolicyWithId(mContext, c.getLong(0));
                if (p == null) {
                    continue;
                }
                found = true;
                // For mode, minimum length, history and complex characters, a larger value is
                // stricter. For example, minimum lengths of 4 and 6 merge to 6.
                aggregate.mPasswordMode = Math.max(aggregate.mPasswordMode, p.mPasswordMode);
                aggregate.mPasswordMinLength =
                        Math.max(aggregate.mPasswordMinLength, p.mPasswordMinLength);
                aggregate.mPasswordHistory = Math.max(aggregate.mPasswordHistory, p.mPasswordHistory);
                aggregate.mPasswordComplexChars =
                        Math.max(aggregate.mPasswordComplexChars, p.mPasswordComplexChars);
                // For these limits 0 means "no limit", so minLimit skips zeros. Max fails of 0 and
                // 10 give 10, while 5 and 10 give 5.
                aggregate.mPasswordMaxFails = minLimit(aggregate.mPasswordMaxFails, p.mPasswordMaxFails);
                aggregate.mPasswordExpirationDays =
                        minLimit(aggregate.mPasswordExpirationDays, p.mPasswordExpirationDays);
                aggregate.mMaxScreenLockTime =
                        minLimit(aggregate.mMaxScreenLockTime, p.mMaxScreenLockTime);
                // Flags are ORed, so any one account that requires a feature makes it required for
                // the device.
                aggregate.mRequireRemoteWipe |= p.mRequireRemoteWipe;
                aggregate.mRequireEncryption |= p.mRequireEncryption;
                aggregate.mDontAllowCamera |= p.mDontAllowCamera;
                motoUpdateAggregatePolicyFromDb(aggregate, p);
            }
        } finally {
            c.close();
        }
        if (!found) {
            // The shared NO_POLICY object is returned so that callers can test for it with ==, as
            // baseInactiveReasons and setActivePolicies do.
            return Policy.NO_POLICY;
        }
        // The subclass's final adjustment runs only when at least one policy was merged.
        motoFixAggregatePolicy(aggregate);
        return aggregate;
    }

    /**
     * Worked cases: (0, 5) gives 5, (3, 0) gives 3, (3, 5) gives 3, and (0, 0) gives 0, which
     * keeps "no limit".
     */
    private static int minLimit(int a, int b) {
        return a == 0 ? b : b == 0 ? a : Math.min(a, b);
    }

    /** Called when an account's policy was added, changed or removed. */
    public void policiesUpdated() {
        // Only the cache reset is locked. The auto-sync update runs outside the lock and sees the
        // new aggregate when it reads it.
        synchronized (this) {
            mAggregatePolicy = null;
        }
        AutoSyncUpdaterService.updateAutoSyncDueToPolicyChange(mContext);
    }

    /** True when the given policy (null: the aggregate) is met by the device. */
    public boolean isActive(Policy policy) {
        return baseInactiveReasons(policy) == 0;
    }

    /** The reasons (INACTIVE_* bits) why the device does not meet the policy; 0 when it does. */
    public int getInactiveReasons(Policy policy) {
        return baseInactiveReasons(policy);
    }

    private int baseInactiveReasons(Policy policy) {
        if (policy == null) {
            policy = getAggregatePolicy();
        }
        // With no policy the device always counts as compliant, even when the app is not an admin.
        if (policy == Policy.NO_POLICY) {
            return 0;
        }
        // Without an active admin, only the activation bit is returned, because the remaining
        // checks query settings made by this admin.
        if (!isActiveAdmin()) {
            return INACTIVE_NEED_ACTIVATION;
        }
        DevicePolicyManager dpm = getDPM();
        ComponentName admin = getAdminComponent();
        int reasons = 0;
        // A mode above 0 means a password is required. A quality below SOMETHING, or a minimum
        // length set below the policy's, marks the configuration as lacking.
        if (policy.mPasswordMode > 0) {
            if (dpm.getPasswordQuality(admin) < DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                    || dpm.getPasswordMinimumLength(admin) < policy.mPasswordMinLength) {
                reasons |= INACTIVE_NEED_CONFIGURATION;
            }
            // This tests the user's current password against the requirements now set. It can fail
            // even when the configuration is correct.
            if (!dpm.isActivePasswordSufficient()) {
                reasons |= INACTIVE_NEED_PASSWORD;
            }
        }
        // The device reports milliseconds, with 0 meaning no lock limit, while the policy is in
        // seconds. For a 300 s policy, a device limit of 0 or of 600,000 ms fails, and 300,000 ms
        // passes.
        if (policy.mMaxScreenLockTime > 0 && (dpm.getMaximumTimeToLock(admin) == 0
                || dpm.getMaximumTimeToLock(admin) > policy.mMaxScreenLockTime * 1000L)) {
            reasons |= INACTIVE_NEED_CONFIGURATION;
        }
        if (policy.mRequireEncryption && dpm.getStorageEncryptionStatus()
                != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
            reasons |= INACTIVE_NEED_ENCRYPTION;
        }
        // Any protocol policy that the device cannot enforce leaves the account inactive, whatever
        // the device settings are.
        if (policy.mProtocolPoliciesUnsupported != null
                && !policy.mProtocolPoliciesUnsupported.isEmpty()) {
            reasons |= INACTIVE_PROTOCOL_POLICIES;
        }
        return reasons;
    }

    /** Hands the aggregate policy to the device; with no policy the admin is given up. */
    public void setActivePolicies() {
        DevicePolicyManager dpm = getDPM();
        ComponentName admin = getAdminComponent();
        Policy aggregate = getAggregatePolicy();
        // With no policy left, the app gives up its admin role, if it holds it.
        if (aggregate == Policy.NO_POLICY) {
            if (dpm.isAdminActive(admin)) {
                dpm.removeActiveAdmin(admin);
            }
        } else if (isActiveAdmin()) {
            dpm.setPasswordQuality(admin, aggregate.mPasswordMode > 0
                    ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                    : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            dpm.setPasswordMinimumLength(admin, aggregate.mPasswordMinLength);
            dpm.setPasswordHistoryLength(admin, aggregate.mPasswordHistory);
            // Multiplying the int days by the long DAY_MS gives a long, so 30 days becomes
            // 2,592,000,000 ms without overflowing int; 0 days stays 0.
            dpm.setPasswordExpirationTimeout(admin, aggregate.mPasswordExpirationDays * DAY_MS);
            dpm.setMaximumFailedPasswordsForWipe(admin, aggregate.mPasswordMaxFails);
            // The policy's seconds become milliseconds; for example 60 becomes 60,000.
            dpm.setMaximumTimeToLock(admin, aggregate.mMaxScreenLockTime * 1000L);
            dpm.setCameraDisabled(admin, aggregate.mDontAllowCamera);
            dpm.setStorageEncryption(admin, aggregate.mRequireEncryption);
        }
    }

    /** True when the app is an active device administrator with the policies it uses. */
    public boolean isActiveAdmin() {
        DevicePolicyManager dpm = getDPM();
        ComponentName admin = getAdminComponent();
        // Being an admin is not enough: both the password-limit policy and the wipe-data policy
        // must also be granted.
        return dpm.isAdminActive(admin)
                && dpm.hasGrantedPolicy(admin, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD)
                && dpm.hasGrantedPolicy(admin, DeviceAdminInfo.USES_POLICY_WIPE_DATA);
    }

    /** The intent that asks the user to make the app a device administrator. */
    public Intent getAddAdminIntent(String explanation) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        return intent;
    }

    /** Sets or clears an account's security hold, which keeps it from syncing. */
    public static void setAccountHoldFlag(Context context, long accountId, boolean hold) {
        // The account is re-read so that its other flag bits are kept. An id with no account does
        // nothing.
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account != null) {
            // Setting ORs the hold bit in, and clearing ANDs the flags with its complement, so no
            // other bit changes.
            int flags = hold ? account.mFlags | Account.FLAGS_SECURITY_HOLD
                    : account.mFlags & ~Account.FLAGS_SECURITY_HOLD;
            ContentValues values = new ContentValues();
            values.put("flags", flags);
            Account.update(context, Account.CONTENT_URI, accountId, values);
        }
    }

    /**
     * The four moto* hooks do nothing here, so this class alone merges and handles messages
     * without vendor rules.
     */
    protected void motoInitAggregatePolicy(Policy aggregatePolicy) {
    }

    protected void motoUpdateAggregatePolicyFromDb(Policy aggregatePolicy, Policy policy) {
    }

    protected void motoFixAggregatePolicy(Policy aggregatePolicy) {
    }

    protected void motoOnDeviceAdminReceiveMessage(int message) {
    }

    /** The app's device administrator: its events go to processDevicePolicyMessage. */
    public static class PolicyAdmin extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            // The work is handed to the service, which leads to onDeviceAdminReceived with the
            // ENABLED message.
            EmailBroadcastProcessorService.processDevicePolicyMessage(context,
                    DEVICE_ADMIN_MESSAGE_ENABLED);
        }

        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            // The text returned here is what the system shows the user before the admin is
            // disabled.
            return context.getString(R.string.disable_admin_warning);
        }
    }
}
