package com.motorola.emailcommon;

/**
 * This class defines configuration parameters related to build
 * config.
 */
public class ConfigUtils {

    /**
     * Default message download size on non-Verizon builds
     */
    private static final int DEFAULT_MESSAGE_DOWNLOAD_SIZE = -1;

    /**
     * Default message download size on Verizon builds
     */
    private static final int VZW_DEFAULT_MESSAGE_DOWNLOAD_SIZE = 20;
    /**
     * Partial message download is enabled only on Verizon builds
     */
    public static boolean isPartialDownloadSupportEnabled() {
        // Each of these checks reads the carrier system property again, through reflection, on
        // every call.
        return DeviceInfoUtils.isVerizonBuild();
    }
    /**
     * Default message download size to be used for syncing accounts
     */
    public static int getDefaultMessageDownloadSize() {
        // Returns 20 when the carrier check passes and -1 otherwise.
        return (DeviceInfoUtils.isVerizonBuild()) ?
                VZW_DEFAULT_MESSAGE_DOWNLOAD_SIZE : DEFAULT_MESSAGE_DOWNLOAD_SIZE;
    }

    /**
     * Rich text support is enabled only on Verizon builds
     */
    public static boolean isRichTextSupportEnabled() {
        return DeviceInfoUtils.isVerizonBuild();
    }

     /**
     * Policy Support is enabled only on Verizon builds
     */
    public static boolean isMotoPolicySupportEnabled() {
        return DeviceInfoUtils.isVerizonBuild();
    }

     /**
     * Show Detailed Policy Restriction warning message on Verizon builds
     */
    public static boolean showPolicyRestrictionsDetailedWarningMsg() {
        return DeviceInfoUtils.isVerizonBuild();
    }

    /**
     * Local message search is enabled only on Verizon builds
     */
    public static boolean isLocalSearchSupportEnabled() {
        return DeviceInfoUtils.isVerizonBuild();
    }

    /**
     * Address autocomplete & suggestions is enabled only on Verizon builds
     */
    public static boolean isAddressSuggestionsEnabled() {
        return DeviceInfoUtils.isVerizonBuild();
    }

    /**
     * Enable/disable vibe patterns for notifications.
     */
    public static boolean isVibePatternsEnabled() {
        // Always off, whatever the build.
        return false;
    }
}
