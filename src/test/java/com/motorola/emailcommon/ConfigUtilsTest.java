/*
 * Checks that ConfigUtils and DeviceInfoUtils follow system properties at call time.
 * Carrier-dependent defaults change as soon as ro.carrier is overridden, the model comes from
 * ro.product.display, and app support follows the FLAG_SYSTEM bit of the live ApplicationInfo.
 */
package com.motorola.emailcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;


import com.android.email.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    @Test
    public void verizonFeaturesFollowTheCarrierProperty() {
        // With no carrier set, partial download is off and the default download size is -1.
        assertFalse(ConfigUtils.isPartialDownloadSupportEnabled());
        assertEquals(-1, ConfigUtils.getDefaultMessageDownloadSize());

        // Upper-case VZW is accepted. The size then becomes 20 and local search turns on, while
        // vibe patterns stay off.
        ShadowSystemProperties.override("ro.carrier", "VZW");
        assertTrue(DeviceInfoUtils.isVerizonBuild());
        assertTrue(ConfigUtils.isLocalSearchSupportEnabled());
        assertEquals(20, ConfigUtils.getDefaultMessageDownloadSize());
        assertFalse(ConfigUtils.isVibePatternsEnabled());
    }

    @Test
    public void deviceModelAndLteFlagComeFromTheirProperties() {
        ShadowSystemProperties.override("ro.product.display", "Droid");
        // isVzwLteDevice still returns false with this property set to true, so it does not go by
        // this property alone.
        ShadowSystemProperties.override("ro.mot.phonemode.vzw4gphone", "true");
        assertEquals("Droid", DeviceInfoUtils.getDeviceModel());
        assertFalse(DeviceInfoUtils.isVzwLteDevice());
    }

    @Test
    public void onlyASystemInstallIsSupported() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Email", context.getString(R.string.app_name));
        assertFalse(DeviceInfoUtils.isAppSupportedForThisDevice(context));
        // Setting FLAG_SYSTEM on the application's own ApplicationInfo is enough for the next call
        // to report the app as supported.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(DeviceInfoUtils.isAppSupportedForThisDevice(context));
    }
}
