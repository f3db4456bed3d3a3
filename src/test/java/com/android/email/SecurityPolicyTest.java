/*
 * Runs SecurityPolicy without the vzw carrier or the vendor service, so only the platform device
 * manager is used. The single test saves an account whose policy wants a 4-character password and
 * forbids POP/IMAP, makes the app a device admin, and checks that the platform's add-admin action
 * is used. It also checks the inactive reasons before and after setActivePolicies, and that
 * EmailDPM keeps POP/IMAP allowed.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.mmi.epm.EmailDPM;
import com.motorola.email.mmi.epm.MotDevicePolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.lang.reflect.Field;

/** Without the vendor's policy service (no vzw carrier) the base policy alone applies. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPolicyTest {
    @Test
    public void withoutTheVendorTheBasePolicyApplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton is cleared by reflection so getInstance builds one for this test's
        // application instead of reusing one from an earlier test.
        Field f = SecurityPolicy.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        Policy policy = new Policy();
        policy.mPasswordMode = 1;
        policy.mPasswordMinLength = 4;
        policy.mDontAllowPop3Imap = true;
        Account account = new Account();
        account.mEmailAddress = "alice@example.com";
        account.mPolicy = policy;
        account.save(app);
        ComponentName admin = new ComponentName(app, MotSecurityPolicy.PolicyAdmin.class);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        dpm.setActiveAdmin(admin);
        dpm.grantPolicy(admin, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        dpm.grantPolicy(admin, DeviceAdminInfo.USES_POLICY_WIPE_DATA);

        SecurityPolicy sp = SecurityPolicy.getInstance(app);
        // The vendor flag is false here because no vzw carrier or vendor service was set up.
        assertFalse(MotDevicePolicyManager.AVAILABLE);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                sp.getAddAdminIntent("why").getAction());
        assertEquals(SecurityPolicy.INACTIVE_NEED_CONFIGURATION
                | SecurityPolicy.INACTIVE_NEED_PASSWORD, sp.getInactiveReasons(null));
        sp.setActivePolicies();
        assertEquals(4, app.getSystemService(DevicePolicyManager.class)
                .getPasswordMinimumLength(admin));
        // Applying the policy clears the configuration reason, but the password reason remains
        // because the device password was never marked sufficient.
        assertEquals(SecurityPolicy.INACTIVE_NEED_PASSWORD, sp.getInactiveReasons(null));
        // mDontAllowPop3Imap has no effect without the vendor extensions.
        assertEquals(true, EmailDPM.getInstance(app).isPopImapAllowed());
    }
}
