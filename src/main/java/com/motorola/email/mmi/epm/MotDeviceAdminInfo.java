/*
 * Defines integer identifiers for device-admin policies and a range test that separates the block
 * starting at 100 from lower identifiers such as 0 and 4. The identifiers are plain constants, and
 * only isMotoPolicy gives them behaviour.
 */
package com.motorola.email.mmi.epm;

public final class MotDeviceAdminInfo {
    /**
     * Lower bound of the range that isMotoPolicy accepts; the range spans 32 identifiers starting
     * here.
     */
    private static final int MOTO_POLICY_BASE = 100;
    public static final int USES_POLICY_ACTIVE_SYNC_ID = 112;
    public static final int USES_POLICY_ALLOW_ADB = 120;
    public static final int USES_POLICY_ALLOW_BLUETOOTH = 110;
    public static final int USES_POLICY_ALLOW_BROWSER = 104;
    public static final int USES_POLICY_ALLOW_CONSUMER_EMAIL = 109;
    public static final int USES_POLICY_ALLOW_GPS = 125;
    public static final int USES_POLICY_ALLOW_INTERNET_SHARING = 107;
    public static final int USES_POLICY_ALLOW_LOCK_ADMIN = 123;
    public static final int USES_POLICY_ALLOW_NETWORK_LOCATION = 126;
    public static final int USES_POLICY_ALLOW_NFC = 119;
    public static final int USES_POLICY_ALLOW_PACKAGE_INSTALL = 121;
    public static final int USES_POLICY_ALLOW_PACKAGE_UNINSTALL = 122;
    public static final int USES_POLICY_ALLOW_POP_IMAP_EMAIL = 108;
    public static final int USES_POLICY_ALLOW_SD_CARD = 103;
    public static final int USES_POLICY_ALLOW_TEXT_MESSAGE = 105;
    public static final int USES_POLICY_ALLOW_WIFI = 102;
    public static final int USES_POLICY_APP_CONTROL = 118;
    public static final int USES_POLICY_CERTIFICATE_MANAGEMENT = 131;
    public static final int USES_POLICY_CERT_INST = 116;
    public static final int USES_POLICY_CHANGE_OWNER_INFO = 124;
    public static final int USES_POLICY_CLEAR_APP_DATA = 128;
    public static final int USES_POLICY_DATA_SYNC_SET = 100;
    public static final int USES_POLICY_EMAIL_ACC_ADD = 111;
    public static final int USES_POLICY_EMAIL_ACC_DEL = 113;
    public static final int USES_POLICY_ENCRYPTION = 101;
    public static final int USES_POLICY_LIMIT_PASSWORD = 0;
    public static final int USES_POLICY_LIMIT_VPN = 117;
    public static final int USES_POLICY_PACKAGE_LOCK_DOWN = 132;
    public static final int USES_POLICY_ROOT_DETECTION = 127;
    public static final int USES_POLICY_SIMPLE_PASSWORD = 106;
    public static final int USES_POLICY_VPN_ACC_ADD = 114;
    public static final int USES_POLICY_VPN_ACC_DEL = 115;
    public static final int USES_POLICY_VPN_LOCK_DOWN = 129;
    public static final int USES_POLICY_VPN_MANAGEMENT = 130;
    public static final int USES_POLICY_WIPE_DATA = 4;

    /**
     * Subtracts the base and accepts offsets 0 through 31. So 100 gives 0 and 131 gives 31, both
     * true. USES_POLICY_WIPE_DATA, which is 4, gives -96 and is rejected, and
     * USES_POLICY_LIMIT_PASSWORD, which is 0, gives -100 and is also rejected.
     */
    public static boolean isMotoPolicy(int policyId) {
        int moto_id = policyId - MOTO_POLICY_BASE;
        return moto_id < 32 && moto_id >= 0;
    }
}
