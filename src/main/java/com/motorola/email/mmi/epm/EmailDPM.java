/*
 * Keeps the app's local email policy switches and a cached recovery password in one private
 * SharedPreferences file, behind a process-wide singleton. Setters write a key and commit it, and
 * getters read the same keys with defaults. An unset policy therefore counts as allowed, and an
 * unset password reads as empty. The preferences object is opened on first use and reused
 * afterwards.
 */
package com.motorola.email.mmi.epm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EmailDPM {
    private static final String DEBUG_RECOVERY_PASSWORD = "debugRecoveryPassword";
    private static final String POLICY_CONSUMER_EMAIL_ALLOWED = "isConsumerEmailAllowed";
    private static final String POLICY_POP_IMAP_ALLOWED = "isPopImapAllowed";
    private static final String PREFS_FILE = "mot_email_local_policy_prefs";
    private static final String RECOVERY_PASSWORD = "recoveryPassword";
    private static EmailDPM sInstance;
    private Context mContext;
    private SharedPreferences mEmailDpmPrefs;

    /**
     * Keeps the application context, so the singleton holds no reference to the context object the
     * caller passed in.
     */
    private EmailDPM(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized EmailDPM getInstance(Context context) {
        if (sInstance == null){
            sInstance = new EmailDPM(context);
        }
        return sInstance;
    }

    private SharedPreferences getDPMPrefs() {
        if (mEmailDpmPrefs == null) {
            mEmailDpmPrefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }
        return mEmailDpmPrefs;
    }

    public void setConsumerEmailAllowed(boolean isAllowed) {
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean(POLICY_CONSUMER_EMAIL_ALLOWED, isAllowed);
        editor.commit();
    }

    public void setPopImapAllowed(boolean isAllowed) {
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean(POLICY_POP_IMAP_ALLOWED, isAllowed);
        editor.commit();
    }

    public boolean isConsumerEmailAllowed() {
        return getDPMPrefs().getBoolean(POLICY_CONSUMER_EMAIL_ALLOWED, true);
    }

    public boolean isPopImapAllowed() {
        return getDPMPrefs().getBoolean(POLICY_POP_IMAP_ALLOWED, true);
    }

    /**
     * Resets both switches to allowed rather than removing the keys, and uses apply. The in-memory
     * values change at once, while the disk write happens asynchronously.
     */
    public void clearAllLocalEmailPolicies() {
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean(POLICY_CONSUMER_EMAIL_ALLOWED, true);
        editor.putBoolean(POLICY_POP_IMAP_ALLOWED, true);
        editor.apply();
    }

    public String getStoredRecoveryPassword() {
        // An empty result means nothing is cached, and PasswordRecovery then fetches a fresh
        // password instead.
        return getDPMPrefs().getString(RECOVERY_PASSWORD, "");
    }

    /**
     * Passing "" is how callers clear the cached password, and its debug copy, once every account
     * has received it.
     */
    public void setStoredRecoveryPassword(String password) {
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putString(RECOVERY_PASSWORD, password);
        // A non-empty password is mirrored under the debug key, and an empty one removes that key,
        // so both entries clear together.
        if (!TextUtils.isEmpty(password)) {
            editor.putString(DEBUG_RECOVERY_PASSWORD, password);
        } else {
            editor.remove(DEBUG_RECOVERY_PASSWORD);
        }
        editor.commit();
    }
}
