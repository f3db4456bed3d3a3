package com.motorola.motepm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device vendor's policy service behind system service "mot_device_policy",
 * which the app's com.motorola.email.mmi.epm.MotDevicePolicyManager reaches by reflection. It
 * keeps the admins, the allow policies, the recovery, roaming-sync and complexity settings it is
 * given and the device's recovery password that the host sets, and tells the admins of changes
 * by the vendor broadcasts. A test or run registers it, e.g.
 * ShadowContextImpl.setSystemService("mot_device_policy", new MotDevicePolicyManager(context)).
 */
public class MotDevicePolicyManager {
    private static final String ACTION = "com.motorola.app.action.";

    private final Context mContext;
    private final Set<ComponentName> mAdmins = new HashSet<ComponentName>();
    private final Map<Integer, Boolean> mAllowed = new HashMap<Integer, Boolean>();
    private final Set<ComponentName> mRecoveryEnabled = new HashSet<ComponentName>();
    private final Set<ComponentName> mManualSyncRoaming = new HashSet<ComponentName>();
    private final Map<ComponentName, Integer> mComplexity = new HashMap<ComponentName, Integer>();
    private String mRecoveryPassword;

    public MotDevicePolicyManager(Context context) {
        mContext = context;
    }

    /** The user accepted the admin (the vendor's add-admin screen): it gets all its policies. */
    public void setActiveAdmin(ComponentName who, boolean refreshing) {
        if (mAdmins.add(who) && !refreshing) {
            tell(who, new Intent(ACTION + "DEVICE_ADMIN_ENABLED"));
        }
    }

    public boolean isAdminActive(ComponentName who) {
        return mAdmins.contains(who);
    }

    public void removeActiveAdmin(ComponentName who) {
        if (mAdmins.remove(who)) {
            mRecoveryEnabled.remove(who);
            mManualSyncRoaming.remove(who);
            mComplexity.remove(who);
            tell(who, new Intent(ACTION + "DEVICE_ADMIN_DISABLED"));
        }
    }

    public boolean hasGrantedPolicy(ComponentName admin, int usesPolicy) {
        return mAdmins.contains(admin);
    }

    public boolean isPolicySupported(int policyID) {
        return true;
    }

    /** Applies an allow policy and reports the result to the admin, as the device does. */
    public int setAllowPolicies(ComponentName who, int policy, boolean enabled) {
        if (!mAdmins.contains(who)) {
            return -1;
        }
        mAllowed.put(policy, enabled);
        tell(who, new Intent(ACTION + "ACTION_EPM_RESULT_RETURN")
                .putExtra("policy_name", policy).putExtra("result_code", 0));
        return 0;
    }

    public boolean isPolicyAllowed(ComponentName who, int policy) {
        Boolean allowed = mAllowed.get(policy);
        return allowed == null || allowed;
    }

    public int setPasswordRecoveryEnabled(ComponentName who, boolean enabled) {
        return set(mRecoveryEnabled, who, enabled);
    }

    public boolean isPasswordRecoveryEnabled(ComponentName who) {
        return mRecoveryEnabled.contains(who);
    }

    public int setManualDataSyncinRoaming(ComponentName who, boolean enabled) {
        return set(mManualSyncRoaming, who, enabled);
    }

    public boolean getManualDataSyncinRoaming(ComponentName who) {
        return mManualSyncRoaming.contains(who);
    }

    public int setPasswordMinimumComplexity(ComponentName admin, int complexity) {
        if (!mAdmins.contains(admin)) {
            return -1;
        }
        mComplexity.put(admin, complexity);
        return 0;
    }

    public int getPasswordMinimumComplexity(ComponentName admin) {
        Integer complexity = mComplexity.get(admin);
        return complexity == null ? 0 : complexity;
    }

    /**
     * The device's recovery password, for an admin that has recovery enabled; a device that has
     * none yet makes a new one and keeps it.
     */
    public String getRecoveryPassword(ComponentName who) {
        if (!mRecoveryEnabled.contains(who)) {
            return null;
        }
        if (mRecoveryPassword == null) {
            mRecoveryPassword = String.format("%08d", new SecureRandom().nextInt(100000000));
        }
        return mRecoveryPassword;
    }

    /** The device saved a new recovery password (host side); admins with recovery are told. */
    public void setRecoveryPassword(String password) {
        mRecoveryPassword = password;
        for (ComponentName admin : mRecoveryEnabled) {
            tell(admin, new Intent(ACTION + "ACTION_RECOVERY_PASSWORD_SAVE"));
        }
    }

    private int set(Set<ComponentName> set, ComponentName who, boolean enabled) {
        if (!mAdmins.contains(who)) {
            return -1;
        }
        if (enabled) {
            set.add(who);
        } else {
            set.remove(who);
        }
        return 0;
    }

    private void tell(ComponentName admin, Intent intent) {
        mContext.sendBroadcast(intent.setComponent(admin));
    }
}
