package com.motorola.email.mmi.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.motorola.emailcommon.ConfigUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the platform class com.motorola.motepm.MotDevicePolicyManager and its "mot_device_policy"
 * service through reflection only. Nothing here links against that class, so this wrapper still
 * loads on builds without it, and each wrapped call there returns a fixed default instead of
 * failing.
 */
public class MotDevicePolicyManager {
    /**
     * Log tag for every error that invoqueMethod writes.
     */
    private static String TAG = "EmailMotDPM";
    private static boolean DEBUG = false;
    private static boolean localLOGV = DEBUG;

    /**
     * Read by initMethod during the static block. It stays null when the class could not be
     * loaded, which makes every method handle null.
     */
    private static Class<?> sClass = null;

    /**
     * Assigned once in the static block. True only when the platform class loaded and
     * ConfigUtils.isMotoPolicySupportEnabled() returned true.
     */
    public static final boolean AVAILABLE;

    private final Context mContext;
    /**
     * The target of every reflective call. It is null when no such service exists, and each call
     * then returns its default.
     */
    private final Object mMotDevicePolicyManager;

    /**
     * Each handle is null when the platform class or that particular method is missing;
     * invoqueMethod treats null as unavailable and logs it.
     */
    private static final Method METHOD_GET_DEVICE_POLICY_MANAGER;
    private static final Method METHOD_GET_VERSION;
    private static final Method METHOD_SET_ACTIVE_ADMIN;
    private static final Method METHOD_IS_ADMIN_ACTIVE;
    private static final Method METHOD_GET_ACTIVE_ADMINS;
    private static final Method METHOD_REMOVE_ACTIVE_ADMIN;
    private static final Method METHOD_HAS_GRANTED_POLICY;
    private static final Method METHOD_SET_INTENT_DISABLED;
    private static final Method METHOD_SET_ACTIVE_PASSWORD_SIMPLE_STATE;
    private static final Method METHOD_IS_PASSWORD_NEED_CHANGE_TO_NOT_SIMPLE;
    private static final Method METHOD_ENFORCE_PASSWORD_SET;
    private static final Method METHOD_IS_PASSWORD_SET_ENFORCED;
    private static final Method METHOD_SET_MANUAL_DATA_SYNC_IN_ROAMING;
    private static final Method METHOD_GET_MANUAL_DATA_SYNC_IN_ROAMING;
    private static final Method METHOD_SET_PASSWORD_HISTORY_LENGTH;
    private static final Method METHOD_GET_PASSWORD_HISTORY_LENGTH;
    private static final Method METHOD_SET_PASSWORD_RECOVERY_ENABLED;
    private static final Method METHOD_IS_PASSWORD_RECOVERY_ENABLED;
    private static final Method METHOD_SET_PASSWORD_EXPIRATION_PERIOD;
    private static final Method METHOD_GET_PASSWORD_EXPIRATION_STATUS;
    private static final Method METHOD_REPORT_EXPIRATION_WARNING_SHOW;
    private static final Method METHOD_REPORT_PASSWORD_CHANGED;
    private static final Method METHOD_GET_RECOVERY_PASSWORD;
    private static final Method METHOD_SET_EXTERNAL_STORAGE_ENCRYPTION;
    private static final Method METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION;
    private static final Method METHOD_SET_ALLOW_POLICIES;
    private static final Method METHOD_IS_POLICY_ALLOWED;
    private static final Method METHOD_WIPE_DATA;
    private static final Method METHOD_REPORT_POLICY_ENFORCED_RESULT;
    private static final Method METHOD_SET_PASSWORD_MINIMUM_COMPLEXITY;
    private static final Method METHOD_GET_PASSWORD_MINIMUM_COMPLEXITY;
    private static final Method METHOD_SET_ACTIVE_PASSWORD_COMPLEXITY;
    private static final Method METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT_FOR_COMPLEXITY;
    private static final Method METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT;
    private static final Method METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION_STATUS;
    private static final Method METHOD_IS_POLICY_SUPPORTED;
    private static final Method METHOD_CHECK_RECOVERY_PASSWORD;

    static {
        boolean dependenciesOk = false;
        try {
            // Catching Throwable rather than only ClassNotFoundException also absorbs linkage and
            // initializer errors from the platform class. Loading this wrapper then does not fail,
            // and dependenciesOk stays false.
            sClass = Class.forName("com.motorola.motepm.MotDevicePolicyManager");
            dependenciesOk = true;
        } catch (Throwable e) {
        }

        // AVAILABLE also requires the configuration flag, but the method handles below are
        // resolved from sClass alone. The wrappers therefore still call the service when the flag
        // is off, and callers that honour the flag must check AVAILABLE themselves.
        AVAILABLE = dependenciesOk &&
                ConfigUtils.isMotoPolicySupportEnabled();

        // These handles are resolved after sClass is assigned above, since initMethod reads it.
        // Each parameter list must match the service's signature exactly, primitive types
        // included; a mismatch leaves the handle null, and that wrapper then only logs and returns
        // its default.
        METHOD_GET_DEVICE_POLICY_MANAGER = initMethod("getDevicePolicyManager");
        METHOD_GET_VERSION = initMethod("getVersion");
        METHOD_SET_ACTIVE_ADMIN = initMethod("setActiveAdmin", ComponentName.class, boolean.class);
        METHOD_IS_ADMIN_ACTIVE = initMethod("isAdminActive", ComponentName.class);
        METHOD_GET_ACTIVE_ADMINS = initMethod("getActiveAdmins");
        METHOD_REMOVE_ACTIVE_ADMIN = initMethod("removeActiveAdmin", ComponentName.class);
        METHOD_HAS_GRANTED_POLICY = initMethod("hasGrantedPolicy", ComponentName.class, int.class);
        METHOD_SET_INTENT_DISABLED
                = initMethod("setIntentDisabled", ComponentName.class, boolean.class);
        METHOD_SET_ACTIVE_PASSWORD_SIMPLE_STATE
                = initMethod("setActivePasswordSimpleState", boolean.class);
        METHOD_IS_PASSWORD_NEED_CHANGE_TO_NOT_SIMPLE
                = initMethod("isPasswordNeedChangetoNotSimple");
        METHOD_ENFORCE_PASSWORD_SET = initMethod("enforcePasswordSet", boolean.class);
        METHOD_IS_PASSWORD_SET_ENFORCED = initMethod("isPasswordSetEnforced");
        METHOD_SET_MANUAL_DATA_SYNC_IN_ROAMING
                = initMethod("setManualDataSyncinRoaming", ComponentName.class, boolean.class);
        METHOD_GET_MANUAL_DATA_SYNC_IN_ROAMING
                = initMethod("getManualDataSyncinRoaming", ComponentName.class);
        METHOD_SET_PASSWORD_HISTORY_LENGTH
                = initMethod("setPasswordHistoryLength", ComponentName.class, int.class);
        METHOD_GET_PASSWORD_HISTORY_LENGTH = initMethod("getPasswordHistoryLength", ComponentName.class);
        METHOD_SET_PASSWORD_RECOVERY_ENABLED
                = initMethod("setPasswordRecoveryEnabled", ComponentName.class, boolean.class);
        METHOD_IS_PASSWORD_RECOVERY_ENABLED
                = initMethod("isPasswordRecoveryEnabled", ComponentName.class);
        METHOD_SET_PASSWORD_EXPIRATION_PERIOD
                = initMethod("setPasswordExpirationPeriod", ComponentName.class, int.class);
        METHOD_GET_PASSWORD_EXPIRATION_STATUS = initMethod("getPasswordExpirationStatus");
        METHOD_REPORT_EXPIRATION_WARNING_SHOW = initMethod("reportExpirationWarningShow");
        METHOD_REPORT_PASSWORD_CHANGED = initMethod("reportPasswordChanged");
        METHOD_GET_RECOVERY_PASSWORD = initMethod("getRecoveryPassword", ComponentName.class);

        METHOD_SET_EXTERNAL_STORAGE_ENCRYPTION
                = initMethod("setExternalStorageEncryption", ComponentName.class, boolean.class);
        METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION
                = initMethod("getExternalStorageEncryption", ComponentName.class);

        METHOD_SET_ALLOW_POLICIES = initMethod("setAllowPolicies", ComponentName.class,
                int.class, boolean.class);
        METHOD_IS_POLICY_ALLOWED = initMethod("isPolicyAllowed", ComponentName.class, int.class);
        METHOD_WIPE_DATA = initMethod("wipeData", boolean.class, boolean.class);
        METHOD_REPORT_POLICY_ENFORCED_RESULT = initMethod("reportPolicyEnforcedResult",
                ComponentName.class, int.class, int.class, boolean.class);
        METHOD_SET_PASSWORD_MINIMUM_COMPLEXITY = initMethod("setPasswordMinimumComplexity",
                ComponentName.class, int.class);
        METHOD_GET_PASSWORD_MINIMUM_COMPLEXITY = initMethod("getPasswordMinimumComplexity",
                ComponentName.class);
        METHOD_SET_ACTIVE_PASSWORD_COMPLEXITY = initMethod("setActivePasswordComplexity",
                int.class);
        METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT_FOR_COMPLEXITY = initMethod(
                "isActivePasswordSufficientForComplexity");
        METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT = initMethod("isActivePasswordSufficient");
        METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION_STATUS = initMethod(
                "getExternalStorageEncryptionStatus");
        METHOD_IS_POLICY_SUPPORTED = initMethod("isPolicySupported", int.class);
        METHOD_CHECK_RECOVERY_PASSWORD = initMethod("checkRecoveryPassword", String.class);
    }

    /**
     * Resolves a public method of the platform class by name and exact parameter types. Returns
     * null, instead of throwing NoSuchMethodException, when the class did not load or this build
     * lacks the method.
     */
    private static Method initMethod(String name, Class<?>... parameterTypes) {
        Method method = null;
        if (sClass != null) {
            try {
                // getMethod finds public methods only, including inherited ones.
                method = sClass.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Ignore; this means the Motorola specific
                // method is not defined in this build.
            }
        }
        return method;
    }

    /**
     * Creates a MotDevicePolicyManager wrapping the "mot_device_policy" system service
     * of the given context's application context.
     *
     * @param context The context with which the object is associated.
     * @hide
     */
    public MotDevicePolicyManager(Context context) {
        // The application context is kept so that this object does not hold on to an Activity or
        // another short-lived context passed in.
        mContext = context.getApplicationContext();
        // Null when no service is registered under this name. Calls then fail inside invoqueMethod
        // and return their defaults.
        mMotDevicePolicyManager = mContext.getSystemService("mot_device_policy");
    }

    /**
     * Activity action: Ask the user to add a new device administrator to the
     * system. The desired policy is the ComponentName of the policy in the
     * {@link #EXTRA_DEVICE_ADMIN} extra field.
     *
     * @see #EXTRA_DEVICE_ADMIN
     * @see #EXTRA_ADD_EXPLANATION
     */
    public static final String ACTION_ADD_DEVICE_ADMIN = "com.motorola.app.action.ADD_DEVICE_ADMIN";

    /**
     * A ComponentName describing the full name of the device administration
     * component to add to the device.
     *
     * @see #ACTION_ADD_DEVICE_ADMIN
     */
    public static final String EXTRA_DEVICE_ADMIN = "com.motorola.app.extra.DEVICE_ADMIN";

    /**
     * An optional CharSequence providing additional explanation for why the
     * admin is being added.
     *
     * @see #ACTION_ADD_DEVICE_ADMIN
     */
    public static final String EXTRA_ADD_EXPLANATION = "com.motorola.app.extra.ADD_EXPLANATION";

    /**
     * Broadcast action: the status of allowing data sync in roaming is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_DATA_SYNC_METHOD_IN_ROAMING_CHANGED
            = "com.motorola.app.action.DATA_SYNC_ROAMING_METHOD_CHANGED";

    /**
     * Broadcast action: the status of allowing POP/IMAP email is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_POP3_IMAP4_EMAIL_ALLOWED_CHANGED
            = "com.motorola.app.action.POP3_IMAP4_EMAIL_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of allowing VPN is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_VPN_DISABLED_CHANGED =
            "com.motorola.app.action.VPN_DISABLED_CHANGED";

    /**
     * Broadcast action: the status of split tunneling is changed.
     *
     * @hide
     */
    public static final String ACTION_VPN_SPLIT_TUNNELING_DISABLED_CHANGED =
            "com.motorola.app.action.VPN_SPLIT_TUNNELING_DISABLED_CHANGED";

    /**
     * Broadcast action: the status of allowing WIFI is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_WIFI_ALLOWED_CHANGED
            = "com.motorola.app.action.WIFI_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of allowing consumer email is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_CONSUMER_EMAIL_ALLOWED_CHANGED
            = "com.motorola.app.action.CONSUMER_EMAIL_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of allowing SD card is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_SD_CARD_ALLOWED_CHANGED
            = "com.motorola.app.action.SD_CARD_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of BlueTooth is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_BLUETOOTH_ALLOWED_CHANGED
            = "com.motorola.app.action.BLUETOOTH_ALLOWED_CHANGED";

    /**
     * Broadcast action: the policy of allowing camera is changed to a new value.
     *
     * @hide
     */
    public static final String ACTION_CAMERA_ALLOWED_CHANGED
            = "com.motorola.app.action.CAMERA_ALLOWED_CHANGED";

    /**
     * Broadcast action: tell MDM to execute the white/black list
     *
     * @hide
     */
    public static final String MOTOROLA_DPM_APP_CONTROL_ACTION =
            "com.motorola.devicemanagement.MOTOROLA_DPM_APP_CONTROL";

    /**
     * String-Array Extra, tell MDM components to be disabled
     *
     * @see #MOTOROLA_DPM_APP_CONTROL_ACTION
     * @hide
     */
    public static final String MOTOROLA_DPM_APPS_TO_DISABLE_EXTRA =
            "EXTRA_MOTOROLA_DPM_BLACK_LIST_APP_TO_DISABLE_APPS";

    /**
     * String-Array Extra, tell MDM components to be enabled
     *
     * @see #MOTOROLA_DPM_APP_CONTROL_ACTION
     * @hide
     */
    public static final String MOTOROLA_DPM_APPS_TO_ENABLE_EXTRA =
            "EXTRA_MOTOROLA_DPM_BLACK_LIST_APP_TO_ENABLE_APPS";

    /**
     * Broadcast action: text messaging (SENDTO) is disabled or enabled
     *
     * @hide
     */
    public static final String MOTOROLA_DPM_DISABLE_TEXT_MESSAGING_SENDTO_ACTION =
            "com.motorola.devicemanagement.MOTOROLA_DPM_DISABLE_TEXT_MESSAGING_SENDTO";

    /**
     * Boolean Extra, whether text messaging (SENDTO) is disabled
     *
     * @see #MOTOROLA_DPM_DISABLE_TEXT_MESSAGING_SENDTO_ACTION
     * @hide
     */
    public static final String MOTOROLA_DPM_DISABLE_TEXT_MESSAGING_SENDTO_EXTRA =
            "EXTRA_MOTOROLA_DPM_DISABLE_TEXT_MESSAGING_SENDTO";

    /**
     * Broadcast action: the status of allowing Internet sharing is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_ALLOW_INTERNET_SHARING_CHANGED
            = "com.motorola.app.action.INTERNET_SHARING_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of allowing browser is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_BROWSER_ALLOWED_CHANGED
            = "com.motorola.app.action.BROWSER_ALLOWED_CHANGED";

    /**
     * Broadcast action: the status of require sd card encryption is changed
     * to a new value.
     *
     * @hide
     */
    public static final String ACTION_REQUIRE_STORAGE_CARD_ENCRYPTION_CHANGED
            = "com.motorola.app.action.REQUIRE_STORAGE_CARD_ENCRYPTION_CHANGED";

    /**
     * Broadcast action: the state of the device policy manager is changed.
     *
     * @hide
     */
    public static final String ACTION_DEVICE_POLICY_MANAGER_STATE_CHANGED
            = "com.motorola.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED";

    /**
     * @hide
     */
    public interface AutoEmailAccount {
        /**
         * String. Account password to be used on creation of the account
         * (may be encrypted, see {@link #EXTRA_ACC_PASS_ENCRYPTED})
         */
        static final String EXTRA_ACC_IN_PASSWORD = "in_password";

        /**
         * String. User name (only used in EAS accounts)
         */
        static final String EXTRA_ACC_USER_NAME = "user_name";

        /**
         * String. Email address
         */
        static final String EXTRA_ACC_EMAIL = "email";

        static final String EXTRA_ACC_EMAIL_ARRAY = "email_array";

        /**
         * String. POP3 incoming login name.
         */
        static final String EXTRA_ACC_IN_LOGIN = "in_login";

        /**
         * int. How EXTRA_ACC_IN_PASSWORD is stored, one of the PASSWORD_STORE_* values.
         */
        static final String EXTRA_ACC_PASS_ENCRYPTED = "pass_encrypted";

        /**
         * String. POP3/IMAP incoming server address
         */
        static final String EXTRA_ACC_IN_SERVER_ADDRESS = "in_server_address";

        /**
         * int. Incoming server port.
         */
        static final String EXTRA_ACC_IN_SERVER_PORT = "in_server_port";

        /**
         * String. POP3/IMAP in authentication type
         */
        static final String EXTRA_ACC_IN_AUTH_TYPE = "in_auth_type";

        /**
         * String. POP3/IMAP in security type
         */
        static final String EXTRA_ACC_IN_SECURITY = "in_security";

        /**
         * String. POP3/IMAP server type (POP3 or IMAP)
         */
        static final String EXTRA_ACC_SERVER_TYPE = "server_type";

        /**
         * String. SMTP out authentication type
         */
        static final String EXTRA_ACC_OUT_AUTH_TYPE = "out_auth_type";

        /**
         * String. Security flags for the outgoing
         */
        static final String EXTRA_ACC_OUT_SECURITY = "out_security";

        /**
         * String. SMTP out login
         */
        static final String EXTRA_ACC_OUT_LOGIN = "out_login";

        /**
         * String. SMTP out password
         */
        static final String EXTRA_ACC_OUT_PASSWORD = "out_password";

        /**
         * String. SMTP out server address.
         */
        static final String EXTRA_ACC_OUT_SERVER_ADDRESS = "out_server_address";

        /**
         * int. SMTP out server port.
         */
        static final String EXTRA_ACC_OUT_SERVER_PORT = "out_server_port";

        /**
         * Sync calendar setting of an EAS account.
         */
        static final String EXTRA_ACC_AES_SYNC_CALENDAR = "aes_sync_calendar";
        /**
         * @see #EXTRA_ACC_AES_SYNC_CALENDAR
         */
        static final String EXTRA_ACC_AES_SYNC_CONTACTS = "aes_sync_contacts";
        /**
         * @see #EXTRA_ACC_AES_SYNC_CALENDAR
         */
        static final String EXTRA_ACC_AES_SYNC_EMAIL = "aes_sync_email";
        /**
         * @see #EXTRA_ACC_AES_SYNC_CALENDAR
         */
        static final String EXTRA_ACC_AES_SYNC_TASKS = "aes_sync_tasks";

        /**
         * @see #EXTRA_ACC_AES_SYNC_CALENDAR
         *
         * int.
         */
        static final String EXTRA_ACC_AES_SYNC_AMOUNT = "aes_sync_amount";

        /**
         *  boolean. download WIFI.
         */
        static final String EXTRA_ACC_DOWNLOAD_WIFI = "download_wifi";

        /**
         * boolean. sync WIFI only flag.
         */
        static final String EXTRA_ACC_SYNC_WIFI_ONLY = "sync_wifi_only";

        /**
         * int. Sync interval
         */
        static final String EXTRA_ACC_SYNC_INTERVAL = "sync_interval";

        /**
         * boolean. Set sync notify state
         */
        static final String EXTRA_ACC_NOTIFY = "notify";

        /**
         * boolean. Set sync vibrate state
         */
        static final String EXTRA_ACC_VIBRATE = "vibrate";

        /**
         * String. Email account display name.
         */
        static final String EXTRA_ACC_PRETTY_NAME = "pretty_name";

        /**
         * String. Signature in Base64 format.
         */
        static final String EXTRA_ACC_SIGNATURE_B64 = "signature_b64";

        /**
         * boolean. Update account flag for common settings.
         */
        static final String EXTRA_UPGRADE_MODE = "upgrademode";

        /**
         * Navigation buttons for scrolling through list of items/emails
         * int constant
         * @see #EXTRA_EMAIL_COMMON_SETTINGS
         */
        static final String EXTRA_COMMON_LIST_GESTURES = "settings_gestures";
        /**
         * int constant
         * @see #EXTRA_EMAIL_COMMON_SETTINGS
         */
        static final String EXTRA_COMMON_FONT_SIZE = "settings_font_size";
        /**
         * boolean constant
         * @see #EXTRA_EMAIL_COMMON_SETTINGS
         */
        static final String EXTRA_COMMON_ADJUSTABLE_LINE_VIEW = "settings_adj_line";
        /**
         * Bundle of EXTRA_COMMON_* extras
         * @see #EXTRA_COMMON_LIST_GESTURES
         * @see #EXTRA_COMMON_FONT_SIZE
         * @see #EXTRA_COMMON_ADJUSTABLE_LINE_VIEW
         */
        static final String EXTRA_EMAIL_COMMON_SETTINGS = "email_settings";

        /**
         * String. POP3 scheme
         */
        static final String SCHEME_POP3 = "pop3";

        /**
         * String. IMAP scheme
         */
        static final String SCHEME_IMAP = "imap";

        /**
         * String. EAS scheme
         */
        static final String SCHEME_EAS = "eas";

        /**
         * Security value. No security (off)
         */
        static final int SECURITY_NONE = 0;

        /**
         * Security value. SSL encryption required, only trusted certificates accepted
         */
        static final int SECURITY_SSL = 1;

        /**
         * Security value. SSL encryption required, all certificates accepted
         */
        static final int SECURITY_SSL_TRUST_ALL = 2;

        /**
         * Security value. TLS encryption required, only trusted certificates accepted
         */
        static final int SECURITY_TLS = 3;

        /**
         * Security value. TLS encryption required, all certificates accepted
         */
        static final int SECURITY_TLS_TRUST_ALL = 4;

        /**
         * value used in EXTRA_ACC_PASS_ENCRYPTED, which indicates EXTRA_ACC_IN_PASSWORD
         * is in plain text.
         */
        static final int PASSWORD_STORE_CLEAR = 0;

        /**
         * value used in EXTRA_ACC_PASS_ENCRYPTED, which indicates EXTRA_ACC_IN_PASSWORD
         * is in encrypted format.
         */
        static final int PASSWORD_STORE_ENCRYPTED = 1;

        /**
         * value used in EXTRA_ACC_PASS_ENCRYPTED, which indicates EXTRA_ACC_IN_PASSWORD
         * is in encrypted format with Cipher Block Chaining.
         */
        static final int PASSWORD_STORE_CBC_ENCRYPTED = 3;

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT bundled in this extra.
         */
        static final String EXTRA_REQUESTER = "requester";

        static final int REQUESTER_MCAST = 1;

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT
         * Indicates that the account has been created successfully.
         * {@link #EXTRA_RESULT_ACCOUNT_ID} holds the id of the created account.
         * @see #EXTRA_ADD_RESULT
         */
        static final int RESULT_CREATED_SUCCESS = 0;

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT
         * @note Reason denotes that the account has duplicated with an account already created
         *   on the mobile.
         * @see #EXTRA_ADD_RESULT
         */
        static final int RESULT_DUPLICATED_ACCOUNT = 1;

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT
         * @note Reason denotes that the provided parameters are not sufficient to created a new
         *  account.
         * @see #EXTRA_ADD_RESULT
         */
        static final int RESULT_PARAMETERS_ISSUE = 2;

        /**
         * One of the RESULT_* values carried in EXTRA_ADD_RESULT.
         */
        static final int RESULT_FAILED = 3;

        /**
         * Result of an account deletion.
         * @see #EXTRA_ADD_RESULT
         */
        static final int RESULT_DELETE = 4;

        /**
         * Indicates the account is already being added.
         * @see #EXTRA_ADD_RESULT
         */
        static final int RESULT_FAILED_ALREADY_ADDING = 5;

        /**
         * Indicate the provided user name and password is not correct.
         */
        static final int RESULT_WRONG_USER_PWD = 6;

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT
         * Integer, one of the RESULT_* values.
         */
        static final String EXTRA_ADD_RESULT = "result";

        /**
         * @see #INTENT_AUTO_CREATE_ACCOUNT,
         * Id of the created account. Valid only when the result is @see #RESULT_CREATED_SUCCESS
         * Type int
         */
        static final String EXTRA_RESULT_ACCOUNT_ID = "acc_id";

        /**
         * Integer array. When completing delete accounts, respond with the ids of
         * successfully deleted accounts.
         */
        static final String EXTRA_RESULT_DELETED_IDs = "deleted_ids";

        /**
         * The request of adding an email account. The account settings are
         * passed in the intent extras.
         */
        static final String INTENT_AUTO_CREATE_ACCOUNT = "com.motorola.email.AUTO_CREATE_ACCOUNT";


        /**
         * @note, the action to tell email application to delete specific accounts.
         * The account IDs is passed in the intent.
         *
         */
        static final String INTENT_DELETE_ACCOUNT = "com.motorola.email.DELETE_ACCOUNT";

        /**
         * @note, action intent telling that the email account add operation is finished.
         * @see #EXTRA_RESULT_ACCOUNT_ID
         */
        static final String INTENT_AUTO_CREATE_ACCOUNT_FINISHED =
                "com.motorola.email.AutoEmailAccountManager.FINISHED";

        /**
         * Action intent telling that the email account delete operation is finished.
         * @see #EXTRA_RESULT_DELETED_IDs
         */
        static final String INTENT_DELETE_ACCOUNT_FINISHED =
                "com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED";
    }

    public static final int RETURN_POLICY_SUCCESS = 0;
    /**
     * Also the value every int setter here returns when the method is missing or the call fails.
     * Callers cannot tell that case apart from a general failure reported by the service.
     */
    public static final int RETURN_POLICY_GENERAL_FAILURE = -1;
    public static final int RETURN_POLICY_NOT_SUPPORTED = -2;
    public static final int RETURN_POLICY_CONFLICT = -3;
    public static final int RETURN_POLICY_RESOURCE_NOT_AVAILABLE = -4;

    /**
     * Distinct bit values, so flags can be ORed together, e.g. FLAG_INSTALL_PKG_REPLACE_EXISTING |
     * FLAG_INSTALL_PKG_EXTERNAL is 10. No flag uses 4.
     */
    public static final int FLAG_INSTALL_PKG_FORWARD_LOCK = 1;

    public static final int FLAG_INSTALL_PKG_REPLACE_EXISTING = 2;

    public static final int FLAG_INSTALL_PKG_EXTERNAL = 8;

    public static final int FLAG_INSTALL_PKG_INTERNAL = 16;

    /*
     * @hide
     */
    public static final int POLICY_ALLOW_WIFI = 1;

    /**
     * Flag used to turn on/off the data sync in roaming
     *
     * @hide
     */
    public static final int POLICY_ALLOW_DATA_SYNC = 2;

    /**
     * Flag used to enable/disable the SD card
     *
     * @hide
     */
    public static final int POLICY_ALLOW_SD_CARD = 3;

    /**
     * Flag used to enable/disable simple password
     *
     * @hide
     */
    public static final int POLICY_ALLOW_SIMPLE_PASSWORD = 4;

    /**
     * Flag used to enable/disable browser
     *
     * @hide
     */
    public static final int POLICY_ALLOW_BROWSER = 5;

    /**
     * Flag used to enable/disable text message
     *
     * @hide
     */
    public static final int POLICY_ALLOW_TEXT_MESSAGE = 6;

    /**
     * Flag used to enable/disable internet sharing
     *
     * @hide
     */
    public static final int POLICY_ALLOW_INTERNET_SHARING = 7;

    /**
     * Flag used to enable/disable POP3/IMAP4 Emails
     *
     * @hide
     */
    public static final int POLICY_ALLOW_POP3IMAP4EMAIL = 8;

    /**
     * Flag used to enable/disable Bluetooth devices support
     *
     * @hide
     */
    public static final int POLICY_ALLOW_BLUETOOTH = 9;

    /**
     * Flag used to enable/disable consumer emails
     *
     * @hide
     */
    public static final int POLICY_ALLOW_CONSUMER_EMAIL = 10;

    /*
     * @hide
     */
    public static final int POLICY_EXTERNAL_SDCARD_ENCRYPTION = 11;

    /*
     * @hide
     */
    public static final int POLICY_ALLOW_SPLIT_TUNNELING = 12;

    /*
    * @hide
    */
    public static final int POLICY_ALLOW_VPN = 13;

    /*
    * @hide
    */
    public static final int POLICY_ALLOW_NFC = 14;

    /*
     * @hide
     */
    public static final int POLICY_ALLOW_ADB = 15;

    /**
     * Flag used for black list management
     *
     * @hide
     */
    public static final int POLICY_BLACKLIST = 16;

    /**
     * Flag used for white list management
     *
     * @hide
     */
    public static final int POLICY_WHITELIST = 17;

     /**
    * @hide
    */
    public static final int POLICY_ALLOW_GPS = 18;

     /**
    * @hide
    */
    public static final int POLICY_ALLOW_NETWORK_LOCATION = 19;

    public static final int PASSWORD_EXPIRED = 0;
    public static final int PASSWORD_EXPIRATION_WARNING = 1;
    public static final int PASSWORD_EXPIRATION_NONE = -1;

    public static final int ROOT_STATUS_UNAVAILABLE = 0; // Root status is not available.
    public static final int ROOT_STATUS_NEVER_ROOTED = 1; // Device was never rooted.
    public static final int ROOT_STATUS_CURRENTLY_ROOTED = 2; // Device is currently rooted.
    public static final int ROOT_STATUS_PREVIOUSLY_ROOTED = 3; // Device is previously rooted.

    public static final int ENCRYPTION_STATUS_UNSUPPORTED = 0;
    public static final int ENCRYPTION_STATUS_INACTIVE = 1;
    public static final int ENCRYPTION_STATUS_ACTIVATING = 2;
    public static final int ENCRYPTION_STATUS_ACTIVE = 3;
    public static final int ENCRYPTION_STATUS_STORAGE_NOT_AVAILABLE = 4;

    public DevicePolicyManager getDevicePolicyManager() {
        // Null when the method or service is missing or the call fails.
        return invoqueMethod(METHOD_GET_DEVICE_POLICY_MANAGER, null);
    }

    public void addEmailAccount(Bundle extraArgs) {

    }

    public void removeEmailAccount(String accountName) {

    }

    public void wipeExternalStorageData(String strexp) {

    }

    public String getActiveSyncID() {
        return null;
    }

    /** @hide */
    public String getVersion() {
        // Null when the call cannot be made.
        return invoqueMethod(METHOD_GET_VERSION, null);
    }

    /** @hide */
    public void setActiveAdmin(ComponentName who, boolean refreshing) {
        // As with every void wrapper here, a missing method or failed call is only logged and the
        // caller is not told.
        invoqueMethod(METHOD_SET_ACTIVE_ADMIN, null, who, refreshing);
    }

    /** @hide */
    public boolean isAdminActive(ComponentName who) {
        // A missing method or failed call reports the admin as inactive.
        return invoqueMethod(METHOD_IS_ADMIN_ACTIVE, false, who);
    }

    /** @hide */
    public List<ComponentName> getActiveAdmins() {
        // Null, not an empty list, when the call cannot be made, so callers must check for null
        // before iterating.
        return invoqueMethod(METHOD_GET_ACTIVE_ADMINS, null);
    }

    /** @hide */
    public void removeActiveAdmin(ComponentName who) {
        invoqueMethod(METHOD_REMOVE_ACTIVE_ADMIN, null, who);
    }

    /** @hide */
    public boolean hasGrantedPolicy(ComponentName admin, int usesPolicy) {
        // Reports the policy as not granted when the call cannot be made.
        return invoqueMethod(METHOD_HAS_GRANTED_POLICY, false, admin, usesPolicy);
    }

    /** @hide */
    public void setIntentDisabled(ComponentName admin, boolean disabled) {
        invoqueMethod(METHOD_SET_INTENT_DISABLED, null, admin, disabled);
    }

    /** @hide */
    public void setActivePasswordSimpleState(boolean isSimple) {
        invoqueMethod(METHOD_SET_ACTIVE_PASSWORD_SIMPLE_STATE, null, isSimple);
    }

    /** @hide */
    public boolean isPasswordNeedChangetoNotSimple() {
        // False when the call cannot be made, so no password change is requested in that case.
        return invoqueMethod(METHOD_IS_PASSWORD_NEED_CHANGE_TO_NOT_SIMPLE, false);
    }

    /** @hide */
    public void enforcePasswordSet(boolean force) {
        invoqueMethod(METHOD_ENFORCE_PASSWORD_SET, null, force);
    }

    /** @hide */
    public boolean isPasswordSetEnforced() {
        // False when the call cannot be made, so password setting reads as not enforced.
        return invoqueMethod(METHOD_IS_PASSWORD_SET_ENFORCED, false);
    }

    /**
     * Set the manual data synchronization in roaming status of the given administrator.
     *
     * @param who
     * @param enabled
     *    True means the administrator component enables manual synchronization in roaming.
     * @return
     *    Result code of the service, -1 if the call could not be made.
     * @hide
     */
    public int setManualDataSyncinRoaming(ComponentName who, boolean enabled) {
        return invoqueMethod(METHOD_SET_MANUAL_DATA_SYNC_IN_ROAMING, -1, who, enabled);
    }

    /**
     * Retrieve the manual data synchronization in roaming status of the given administrator.
     *
     * @param who
     * @return
     *    True means the administrator component has enabled manual synchronization in roaming.
     *    False otherwise, or if the call could not be made.
     */
    public boolean getManualDataSyncinRoaming(ComponentName who) {
        return invoqueMethod(METHOD_GET_MANUAL_DATA_SYNC_IN_ROAMING, false, who);
    }

    /**
     * Set the length of the password history.
     *
     * @hide
     */
    public int setPasswordHistoryLength(ComponentName who, int length) {
         return invoqueMethod(METHOD_SET_PASSWORD_HISTORY_LENGTH, -1, who, length);
    }

    /**
     * Get the depth of password history.
     *
     * @see #setPasswordHistoryLength
     *
     * @hide
     */
    public int getPasswordHistoryLength(ComponentName who) {
        // A failed call reads as a history length of 0.
        return invoqueMethod(METHOD_GET_PASSWORD_HISTORY_LENGTH, 0, who);
    }

    /**
     * Set Password Recovery Enabled State
     *
     * @hide
     */
    public int setPasswordRecoveryEnabled(ComponentName who, boolean enabled) {
        return invoqueMethod(METHOD_SET_PASSWORD_RECOVERY_ENABLED, -1, who, enabled);
    }

    /**
     * Get Password Recovery Enabled State
     *
     * @hide
     */
    public boolean isPasswordRecoveryEnabled(ComponentName who) {
        // A failed call reads as recovery disabled.
        return invoqueMethod(METHOD_IS_PASSWORD_RECOVERY_ENABLED, false, who);
    }

    /**
     * Set Password Expiration Period
     *
     * @hide
     */
    public int setPasswordExpirationPeriod(ComponentName who, int period) {
        return invoqueMethod(METHOD_SET_PASSWORD_EXPIRATION_PERIOD, -1, who, period);
    }

    /**
     * Get Password Expiration Status
     *
     * @hide
     */
    public int getPasswordExpirationStatus()  {
        // The -1 default equals PASSWORD_EXPIRATION_NONE. A missing method or failed call
        // therefore reads as no expiration pending, never as expired or in the warning period.
        return invoqueMethod(METHOD_GET_PASSWORD_EXPIRATION_STATUS, -1);
    }

    /**
     * Report that password expiration warning is show
     *
     * @hide
     */
    public void reportExpirationWarningShow()  {
        invoqueMethod(METHOD_REPORT_EXPIRATION_WARNING_SHOW, null);
    }

    /**
     * Report that password is changed
     *
     * @hide
     */
    public void reportPasswordChanged()  {
        invoqueMethod(METHOD_REPORT_PASSWORD_CHANGED, null);
    }

    /**
     * Get PIN that can be used to unlock the device
     *
     * @hide
     */
    public String getRecoveryPassword(ComponentName who) {
        // Null when the method is missing or the call fails.
        return invoqueMethod(METHOD_GET_RECOVERY_PASSWORD, null, who);
    }

    /**
     * Set that required data on external storage is stored encrypted
     *
     * @hide
     */
    public int setExternalStorageEncryption(ComponentName admin,  boolean encrypt) {
        return invoqueMethod(METHOD_SET_EXTERNAL_STORAGE_ENCRYPTION, -1, admin, encrypt);
    }

    /**
     * Get require data on external storage to be stored encrypted
     *
     * @hide
     */
    public boolean getExternalStorageEncryption(ComponentName admin) {
        // A failed call reads as encryption not required.
        return invoqueMethod(METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION, false, admin);
    }


    /**
     * Enable/Disable Policy.
     *
     * @hide
     */
    public int setAllowPolicies(ComponentName who,  int policy, boolean enabled) {
        return invoqueMethod(METHOD_SET_ALLOW_POLICIES, -1, who, policy, enabled);
    }

    /**
     * Get whether a particular  Policy is disabled or enabled.
     *
     * @hide
     */
    public boolean isPolicyAllowed(ComponentName who, int policy) {
        // Defaults to true, so a policy reads as allowed when the service cannot be reached.
        boolean ret = invoqueMethod(METHOD_IS_POLICY_ALLOWED, true, who, policy);
        // Specifically handle POLICY_ALLOW_POP3IMAP4EMAIL
        if (policy == POLICY_ALLOW_POP3IMAP4EMAIL) {
            // The service is still queried above, but for this policy its answer is replaced by
            // EmailDPM's isPopImapAllowed result.
            ret = EmailDPM.getInstance(mContext).isPopImapAllowed();
        }
        return ret;
    }

    /**
     * Ask the device to wipe its data.
     *
     * @param wipeSd True to wipe out external storage (sdcard)
     * @param wipeSilent True to wipe silently
     *
     *
     * @hide
     */
    public void wipeData(boolean wipeSd, boolean wipeSilent) {
        // When the method is missing or the call fails with a checked exception, nothing is wiped
        // and the error log is the only trace. The void return gives callers no signal.
        invoqueMethod(METHOD_WIPE_DATA, null, wipeSd, wipeSilent);
    }

    /**
     * Report whether a certain policy was enforced.
     *
     * @param who name of the component reporting the status of the allow policy
     * @param policy policy ID
     * @param resultCode result of the policy changes
     * @param enabled set true if the policy was enforced, false if not enforced
     * @hide
     */
    public void reportPolicyEnforcedResult(ComponentName who, int policy, int resultCode, boolean enabled) {
        invoqueMethod(METHOD_REPORT_POLICY_ENFORCED_RESULT, null, who, policy, resultCode, enabled);
    }

    /**
    * Set the minimum allowed complexity for device password
    * @param admin name of the component.
    * @param complexity minimum complexity of the password.
    * @return int return code.
    * @hide
    */
    public int setPasswordMinimumComplexity(ComponentName admin,int complexity) {
        return invoqueMethod(METHOD_SET_PASSWORD_MINIMUM_COMPLEXITY, -1, admin, complexity);
    }

    /**
    * Get the minimum allowed complexity for device password
    * @param admin name of the component.
    * @return the minimum complexity, 0 if the call could not be made.
    * @hide
    */
    public int getPasswordMinimumComplexity(ComponentName admin) {
        return invoqueMethod(METHOD_GET_PASSWORD_MINIMUM_COMPLEXITY, 0, admin);
    }

    /**
    * Tell the service the complexity of the active password.
    *
    * @hide
    */
    public void setActivePasswordComplexity(int complexity) {
        invoqueMethod(METHOD_SET_ACTIVE_PASSWORD_COMPLEXITY, null, complexity);
    }

    /**
    * Determine whether the current password the user has set is sufficient for
    * the target complexity.
    * @return true if sufficient, false otherwise.
    * @hide
    */
    public boolean isActivePasswordSufficientForComplexity() {
        // A failed call reports the password as insufficient for the complexity.
        return invoqueMethod(METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT_FOR_COMPLEXITY, false);
    }

    /**
    * Determine whether current password the user set when unlocking the device
    * is sufficient.
    * @return true if sufficient, false otherwise.
    * @hide
    */
    public boolean isActivePasswordSufficient() {
        // A failed call reports the password as insufficient.
        return invoqueMethod(METHOD_IS_ACTIVE_PASSWORD_SUFFICIENT, false);
    }

    /** @hide */
    public int getExternalStorageEncryptionStatus() {
        // The 0 default equals ENCRYPTION_STATUS_UNSUPPORTED, so a failed call reports external
        // storage encryption as unsupported.
        return invoqueMethod(METHOD_GET_EXTERNAL_STORAGE_ENCRYPTION_STATUS, 0);
    }

    /**
    * Determines whether the device supports the given policy
    * @param policyID policy supported by the DPM.
    * @return <code>true</code> if supported, otherwise <code>false</code>.
    * @hide
    */
    public boolean isPolicySupported(int policyID) {
        // A policy reads as unsupported when the call cannot be made.
        return invoqueMethod(METHOD_IS_POLICY_SUPPORTED, false, policyID);
    }

    /** @hide */
    @Deprecated
    public void installCertificate(byte[] certData,
            String certPassword, String certName, String certType) {
    }

    /** @hide */
    public void addCertificate(ComponentName who, byte[] data,
            String password, String name, String type) {

    }

    /** @hide */
    public void removeCertificate(ComponentName who, String name
    ) {

    }

    /** @hide */
    public void getVpnByID(Bundle extraArgs) {

    }

    /** @hide */
    public void configureVpn(Bundle extraArgs) {

    }

    /** @hide */
    public void deleteVpn(Bundle extraArgs) {

    }

    /** @hide */
    public int setAppBlackList(ComponentName administratorComponentName, List<String> appBlackList) {
        return 0;
    }

    /** @hide */
    public List<String> getAppBlackList(ComponentName administratorComponentName) {
        return null;
    }

    /** @hide */
    public int setAppWhiteList(ComponentName administratorComponentName, List<String> appWhiteList) {
        return -1;
    }

    /** @hide */
    public int setAppWhiteListDisabled(ComponentName administratorComponentName) {
        return -1;
    }

    /** @hide */
    public boolean isAppWhiteListDisabled(ComponentName administratorComponentName) {
        return true;
    }

    /** @hide */
    public List<String> getAppWhiteList(ComponentName administratorComponentName) {
        return null;
    }

    /** @hide */
    public void installPackage(ComponentName who, String packageUri, int flags) {

    }

    /** @hide */
    public void uninstallPackage(ComponentName who, String packageName) {

    }

    /**
     * @hide
     */
    public void addVpn(ComponentName who, Bundle vpnBundle) {

    }

    /**
     * @hide
     */
    public void removeVpn(ComponentName who, String key) {

    }

    /**
     * @hide
     */
    public void getVpn(ComponentName who, String key) {

    }

    /**
     * @hide
     */
    public void setVpnLockdown(ComponentName who, String key) {

    }

    /**
     * @hide
     */
    public void releaseVpnLockdown(ComponentName who) {

    }

    /**
     * @hide
     */
    public void getVpnLockdown(ComponentName who) {

    }

    /**
     * @hide
     */
    public boolean isVpnLockdown(ComponentName who) {
        return false;
    }

    /**
     * @hide
     */
    public int setOwnerInfo(ComponentName who,String info) {
        return -1;
    }

    /**
     * @hide
     */
    public String getOwnerInfo(ComponentName who) {
        return null;
    }

    /**
     * @hide
     */
    public int setAdminLocked(ComponentName admin, boolean locked) {
        return -1;
    }

    /**
     * @hide
     */
    public boolean isAdminLocked(ComponentName admin) {
        return false;
    }

    /**
     * @hide
     */
    public int getRootDetected(ComponentName admin) {
        return MotDevicePolicyManager.ROOT_STATUS_UNAVAILABLE;
    }

    /**
     * @hide
     */
	public void clearAppData(ComponentName who, String packageName) {
    }

    public int setAppLockdownList(ComponentName who, List<String> lockDownList) {
        return -1;
    }

    public List<String> getAppLockdownList(ComponentName who) {
        return new ArrayList<String>();
    }

    public boolean validateDeletePackage(String packageName, int uid, int flags) {
        return true;
    }

    public boolean validateSetEnabledSetting(String packageName, String className, int newState, int flags, int userId) {
        return true;
    }

    public boolean validateClearApplicationUserData(String packageName, int userId) {
        return true;
    }

    public boolean checkRecoveryPassword(String password) {
        // False when the method is missing or the call fails, so a recovery password is only
        // accepted when the service itself confirms it.
        return invoqueMethod(METHOD_CHECK_RECOVERY_PASSWORD, false, password);
    }

    // Calls the given method on the system service; returns defaultReturn when the
    // method is missing or the call fails with a checked exception.
    private <T> T invoqueMethod(Method method, T defaultReturn, Object... args) {
        // Every failure path falls through to this value. Each wrapper's defaultReturn is
        // therefore exactly what callers see when the method is missing or the call fails without
        // a RuntimeException.
        T ret = defaultReturn;
        Throwable exception = null;
        if (method == null) {
            // Index 0 of the trace is this method and index 1 is its caller, so the log names the
            // public wrapper, e.g. "isAdminActive(): ...". The trace is built only on this
            // missing-method path.
            StackTraceElement element = new Exception().getStackTrace()[1];
            Log.e(TAG, element.getMethodName() +
                    "(): " + "Could not find method in MotDevicePolicyManager!");
        } else {
            try {
                // The cast to T is unchecked and erased, so a return value of an unexpected type
                // is not caught here. It fails with ClassCastException in the caller, where the
                // value is unboxed or assigned. Primitive arguments arrive boxed in args, and
                // reflection unboxes them to match the int and boolean parameter types given to
                // initMethod.
                ret = (T) method.invoke(mMotDevicePolicyManager, args);
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown by the service method reaches the caller unwrapped and
                // keeps its own type. Checked exceptions and Errors from it are only logged, and
                // the default is returned.
                exception = e.getCause();
                if (exception instanceof RuntimeException)
                    throw (RuntimeException) exception;
            } catch (Exception e) {
                // Covers IllegalAccessException and IllegalArgumentException. It also covers the
                // NullPointerException that invoke throws for an instance method when the service
                // object is null, so a missing "mot_device_policy" service yields the default
                // rather than a crash.
                exception = e;
            }
            if (exception != null) {
                Log.e(TAG, method.getName(), exception);
            }
        }
        return ret;
    }
}
