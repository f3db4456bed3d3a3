package com.motorola.emailcommon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers for the data saver (sync over Wi-Fi only) feature
 */
public class DataSaverUtility {

    /**
     * Whether the data saver feature is enabled
     */
    public static final boolean MOTOROLA_ENABLE_DATA_SAVER_FEATURE = true;

    /**
     * Whether sync over Wi-Fi only is enabled by default
     */
    public static final boolean MOTOROLA_DEFAULT_SYNC_OVER_WIFI_ONLY_ENABLED = false;

    /**
     * Bit in the account settings flags that marks sync as Wi-Fi only.
     */
    public static final int MOTOROLA_FLAGS_SYNC_WIFI = 1;

    /**
     * Feature check
     */
    public static boolean isDataSaverFeatureEnabled(final Context context) {
        return MOTOROLA_ENABLE_DATA_SAVER_FEATURE;
    }

    /**
     * Check if data saver mode is turned on
     */
    public static boolean isDataSaverModeOn(final Context context, int acctSettingsFlags) {
        // True only when the feature is on, the bit is set and the active network is not Wi-Fi.
        // Example: flags 3 have bit 1 set, so on mobile data this returns true.
        return isDataSaverFeatureEnabled(context) &&
                ((acctSettingsFlags & MOTOROLA_FLAGS_SYNC_WIFI) == MOTOROLA_FLAGS_SYNC_WIFI) &&
                !isConnectedToWiFi(context);
    }

    /**
     * Return true if the default data saver state needs to be enabled
     */
    public static boolean getDefaultSyncOverWifiOnlyEnabled(final Context context) {
        return MOTOROLA_DEFAULT_SYNC_OVER_WIFI_ONLY_ENABLED;
    }

    /**
     * Convenience function to check if the device is connected to wifi or not
     * @param context
     * @return True if connected to a wifi network, false otherwise
     */
    public static boolean isConnectedToWiFi(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's type is checked. No active network, or one not yet connected,
        // counts as not Wi-Fi. Reading it needs the ACCESS_NETWORK_STATE permission.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }
}
