package com.motorola.emailcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfoUtils {

    public static String getDeviceModel() {
        String model = Build.MODEL;

        // A non-empty display property overrides Build.MODEL.
        String displayModel = getSystemProperty("ro.product.display");
        if(!TextUtils.isEmpty(displayModel)) {
            model = displayModel;
        }

        return model;
    }

     /**
     * Returns true if the device is LTE capable
     * */
    public static boolean isVzwLteDevice() {
        String phoneMode = getSystemProperty("ro.mot.phonemode.vzw4gphone");
        // Only the exact value "1" counts.
        if (!TextUtils.isEmpty(phoneMode) && phoneMode.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Reaches the hidden SystemProperties class by reflection. Any failure returns null, which
     * callers treat like an empty value through TextUtils.isEmpty.
     */
    private static String getSystemProperty(String key) {

        String value = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            value = (String) (get.invoke(null, key));
        } catch (Throwable t) {
        }
        return value;
    }

    /**
     * Return true if this build is configured to run on VerizonWireless
     */
    public static boolean isVerizonBuild() {
        String carrier = getSystemProperty("ro.carrier");
        // Lower-casing with Locale.ENGLISH keeps the user's locale from changing the comparison.
        return !TextUtils.isEmpty(carrier) && (carrier.toLowerCase(Locale.ENGLISH).equals("vzw"));
    }

    /**
     * Checks if the app is flagged as a system app and is part of the device
     */
    public static boolean isAppSupportedForThisDevice(final Context context) {
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        // The flag is set for apps installed on the system image.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
