/*
 * Checks the security policy on a vzw device that has the vendor's policy service. It covers
 * pushing an Exchange policy to the device, the vendor manager and EmailDPM, reporting inactive
 * reasons, the admin receiver's disable warning and cleanup, removing accounts of forbidden types,
 * PolicyUtils' refusals and warnings, and two full flows against a local EasServer. setUp resets
 * the singletons and registers the vendor manager before any test code builds them. Tests that
 * need a server start it before calling account(), so the account points at its port. settle()
 * delivers broadcasts and runs started services until none are left, so the app's reactions can be
 * asserted afterwards.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;

import com.android.email.activity.setup.AccountSetupFinal;
import com.android.email.activity.setup.AccountSetupFinalTest;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.exchange.adapter.Tags;
import com.motorola.email.mmi.epm.EmailDPM;
import com.motorola.email.policy.PolicyUtils;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The security policy with the vendor extensions on a vzw device with the vendor's policy service
 * (the stubs/vendor stand-in) registered. The vendor flag is fixed when the app's vendor wrapper
 * is first loaded, so these tests get a sandbox of their own (the instrumentedPackages setting),
 * where ro.carrier is set before that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.motorola.email.mmi.epm")
public class MotSecurityPolicyTest {
    /**
     * The test application, whose base context carries the vendor manager registered in setUp.
     */
    private Application mApp;
    /**
     * The vendor manager; tests read the policies the app handed it and drive its admin and
     * recovery-password state.
     */
    private com.motorola.motepm.MotDevicePolicyManager mVendor;
    private ShadowDevicePolicyManager mDpm;
    /**
     * The app's PolicyAdmin receiver, used as the admin key with both managers and as the target
     * of admin broadcasts.
     */
    private ComponentName mAdmin;
    /**
     * Set only by tests that start a server; tearDown stops it when it is non-null.
     */
    private EasServer mServer;

    @Before
    public void setUp() throws Exception {
        // Overridden before anything else in the test runs, so every SecurityPolicy and EmailDPM
        // built afterwards sees the vzw carrier.
        ShadowSystemProperties.override("ro.carrier", "vzw");
        mApp = RuntimeEnvironment.getApplication();
        // Both singletons are cleared so getInstance builds fresh ones on this test's application
        // and vendor service instead of reusing objects left from an earlier test.
        EasTestAccount.resetSingleton(SecurityPolicy.class);
        EasTestAccount.resetSingleton(EmailDPM.class);
        // Registered under "mot_device_policy", so the app's lookup of that service name returns
        // this object, which the assertions then query directly.
        mVendor = new com.motorola.motepm.MotDevicePolicyManager(mApp);
        ((ShadowContextImpl) Shadow.extract(mApp.getBaseContext()))
                .setSystemService("mot_device_policy", mVendor);
        mAdmin = new ComponentName(mApp, MotSecurityPolicy.PolicyAdmin.class);
        mDpm = shadowOf(mApp.getSystemService(DevicePolicyManager.class));
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Makes the app an active admin of the device and of the vendor's service. */
    private void activateAdmin(boolean tellVendorAdmin) {
        mDpm.setActiveAdmin(mAdmin);
        // Limit-password and wipe-data are granted so the device manager treats the admin as able
        // to set password rules.
        mDpm.grantPolicy(mAdmin, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        mDpm.grantPolicy(mAdmin, DeviceAdminInfo.USES_POLICY_WIPE_DATA);
        // The vendor call takes the negation of the flag. Tests passing true then settle() and
        // expect the app itself to apply the policy, while tests passing false call
        // setActivePolicies themselves.
        mVendor.setActiveAdmin(mAdmin, !tellVendorAdmin);
    }

    /** Delivers pending broadcasts and runs the services they start until nothing is left. */
    private void settle() throws Exception {
        do {
            // The looper is idled both before and after running services, so broadcasts a service
            // posts are delivered in the same pass; the loop ends only once no started service is
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            EasTestAccount.runServices(mApp);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(mApp).peekNextStartedService() != null);
    }

    private Account account(String protocol, String address, Policy policy) {
        // Without a server the port is 143 and nothing connects; with one, the account uses the
        // server's port.
        Account account = EasTestAccount.account(protocol, address, "secret",
                mServer == null ? 143 : mServer.getPort());
        // The policy is saved together with the account, so SecurityPolicy finds it among the
        // saved accounts' policies.
        account.mPolicy = policy;
        account.save(mApp);
        // A matching device account is added (Exchange type for "eas", email type otherwise) so
        // tests can see removals through AccountManager.
        AccountManager.get(mApp).addAccountExplicitly(new android.accounts.Account(address,
                "eas".equals(protocol) ? "com.android.exchange" : "com.android.email"), null, null);
        return account;
    }

    /**
     * The policy asks for a 6-character password with 3 complex characters, and sets the Wi-Fi,
     * POP/IMAP, bluetooth, recovery and roaming-sync fields that the vendor assertions check.
     */
    private static Policy exchangePolicy() {
        Policy policy = new Policy();
        policy.mPasswordMode = 1;
        policy.mPasswordMinLength = 6;
        policy.mAllowBluetooth = 1;
        policy.mDontAllowWiFi = true;
        policy.mDontAllowPop3Imap = true;
        policy.mPasswordRecoveryEnabled = true;
        policy.mRequireManualSyncWhenRoaming = true;
        policy.mPasswordComplexChars = 3;
        return policy;
    }

    @Test
    public void setActivePoliciesHandsTheExchangePolicyToTheVendorAndEmailDpm() {
        account("eas", "alice@example.com", exchangePolicy());
        activateAdmin(false);
        SecurityPolicy sp = SecurityPolicy.getInstance(mApp);
        sp.setActivePolicies();

        assertEquals(6, mApp.getSystemService(DevicePolicyManager.class)
                .getPasswordMinimumLength(mAdmin));
        assertFalse(mVendor.isPolicyAllowed(mAdmin, 1));
        assertFalse(mVendor.isPolicyAllowed(mAdmin, 9));
        assertTrue(mVendor.isPolicyAllowed(mAdmin, 3));
        assertTrue(mVendor.isPasswordRecoveryEnabled(mAdmin));
        assertTrue(mVendor.getManualDataSyncinRoaming(mAdmin));
        assertEquals(3, mVendor.getPasswordMinimumComplexity(mAdmin));
        assertFalse(EmailDPM.getInstance(mApp).isPopImapAllowed());
        assertTrue(EmailDPM.getInstance(mApp).isConsumerEmailAllowed());

        Intent add = sp.getAddAdminIntent("why");
        assertEquals("com.motorola.app.action.ADD_DEVICE_ADMIN", add.getAction());
        assertEquals(mAdmin, add.getParcelableExtra("com.motorola.app.extra.DEVICE_ADMIN"));
    }

    @Test
    public void inactiveReasonsNameWhatTheDeviceDoesNotMeet() {
        account("eas", "alice@example.com", exchangePolicy());
        SecurityPolicy sp = SecurityPolicy.getInstance(mApp);
        // Not an admin yet: only the base reason, the vendor's are not asked.
        assertEquals(SecurityPolicy.INACTIVE_NEED_ACTIVATION, sp.getInactiveReasons(null));

        // With the admin active and the password sufficient, the expected value ORs the five
        // vendor bits with configuration and password, since no policy has been applied yet.
        activateAdmin(false);
        mDpm.setActivePasswordSufficient(true);
        assertEquals(MotSecurityPolicy.INACTIVE_NEED_DISABLE_BLUETOOTH
                | MotSecurityPolicy.INACTIVE_NEED_BLOCK_WIFI
                | MotSecurityPolicy.INACTIVE_NEED_DISABLE_POP3_IMAP_EMAIL
                | MotSecurityPolicy.INACTIVE_NEED_PASSWORD_RECOVERY
                | MotSecurityPolicy.INACTIVE_NEED_MANUAL_SYNC_ROAMING
                | SecurityPolicy.INACTIVE_NEED_CONFIGURATION
                | SecurityPolicy.INACTIVE_NEED_PASSWORD, sp.getInactiveReasons(null));

        sp.setActivePolicies();
        // Once the policy is applied every reason clears, so the result is 0.
        assertEquals(0, sp.getInactiveReasons(null));
    }

    @Test
    public void adminReceiverWarnsOnDisableAndClearsLocalPoliciesWhenDisabled() throws Exception {
        activateAdmin(false);
        SecurityPolicy.getInstance(mApp);
        final Bundle[] result = new Bundle[1];
        // An ordered broadcast to the admin component lets the final receiver read the result
        // extras that the admin receiver filled in during the ordered pass.
        mApp.sendOrderedBroadcast(new Intent("com.motorola.app.action.DEVICE_ADMIN_DISABLE_REQUESTED")
                .setComponent(mAdmin), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        settle();
        assertEquals(mApp.getString(R.string.disable_admin_warning),
                result[0].getCharSequence("com.motorola.app.extra.DISABLE_WARNING").toString());

        // Both EmailDPM switches are turned off first, so the assertions show that removing the
        // vendor admin turned them back on.
        EmailDPM.getInstance(mApp).setPopImapAllowed(false);
        EmailDPM.getInstance(mApp).setConsumerEmailAllowed(false);
        mVendor.removeActiveAdmin(mAdmin);
        settle();
        assertTrue(EmailDPM.getInstance(mApp).isPopImapAllowed());
        assertTrue(EmailDPM.getInstance(mApp).isConsumerEmailAllowed());
    }

    @Test
    public void policyForbiddingPopImapRemovesSuchAccountsAndKeepsExchange() throws Exception {
        Account imap = account("imap", "bob@example.com", null);
        Account eas = account("eas", "alice@example.com", exchangePolicy());
        activateAdmin(false);
        SecurityPolicy.getInstance(mApp).setActivePolicies();
        settle();

        assertNull(Account.restoreAccountWithId(mApp, imap.mId));
        assertNotNull(Account.restoreAccountWithId(mApp, eas.mId));
        android.accounts.Account[] left = AccountManager.get(mApp).getAccounts();
        assertEquals(1, left.length);
        assertEquals("alice@example.com", left[0].name);
        assertEquals(mApp.getString(R.string.motorola_account_types_not_allowed_removal_notify_message_fmt,
                mApp.getString(R.string.motorola_restricted_account_type_pop_imap)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyUtilsRefusesForbiddenAccountTypesAndListsRestrictions() {
        Account imap = account("imap", "bob@example.com", null);
        Account eas = account("eas", "alice@example.com", null);
        EmailDPM edpm = EmailDPM.getInstance(mApp);
        edpm.setPopImapAllowed(false);
        assertRefused(20, imap, null);
        edpm.setPopImapAllowed(true);
        edpm.setConsumerEmailAllowed(false);
        assertRefused(21, imap, null);
        assertRefused(21, eas, null);
        try {
            PolicyUtils.checkAccountRestrictedByPolicy(mApp, eas, new Policy());
        } catch (MessagingException e) {
            fail("an Exchange account with a policy is allowed");
        }

        Policy policy = new Policy();
        policy.mDontAllowConsumerEmail = true;
        policy.mDontAllowWiFi = true;
        String types = mApp.getString(R.string.motorola_restricted_account_type_consumer_email)
                + ", " + mApp.getString(R.string.motorola_restricted_account_type_pop_imap);
        // Each restriction is a "\n\n - " item and the text ends with "\n\n"; consumer email is
        // listed before POP/IMAP. Wi-Fi gets its own item.
        assertEquals("\n\n - " + mApp.getString(
                R.string.motorola_account_types_not_allowed_removal_warning_message_fmt, types)
                + "\n\n - " + mApp.getString(R.string.motorola_restricted_account_type_wifi)
                + "\n\n", PolicyUtils.getPolicyRequiredWarningMsg(mApp, policy));
        // With any carrier other than vzw the warning is empty.
        ShadowSystemProperties.override("ro.carrier", "att");
        assertEquals("", PolicyUtils.getPolicyRequiredWarningMsg(mApp, policy));
    }

    /**
     * Fails the test if the check returns normally, or if the exception type differs from code.
     */
    private void assertRefused(int code, Account account, Policy policy) {
        try {
            PolicyUtils.checkAccountRestrictedByPolicy(mApp, account, policy);
            fail("expected MessagingException " + code);
        } catch (MessagingException e) {
            assertEquals(code, e.getExceptionType());
        }
    }

    /**
     * A new user sets up an Exchange account whose server's policy asks for more than a
     * password: the policy is shown and accepted, the account held and the admin requested; once
     * the admin is enabled the vendor's service gets the policy and the account is released, and
     * once a screen lock is set the device's recovery password reaches the server.
     */
    @Test
    public void exchangeSetupHoldsTheAccountUntilTheAdminAppliesTheServersPolicy() throws Exception {
        mServer = new EasServer().start();
        ServerUser user = mServer.addUser("alice@example.com", "secret");
        // The server's Provision answer forbids Wi-Fi, POP/IMAP and bluetooth, and requires
        // password recovery and manual sync while roaming.
        mServer.setPolicy(Tags.PROVISION_ALLOW_WIFI, "0");
        mServer.setPolicy(Tags.PROVISION_ALLOW_POP_IMAP_EMAIL, "0");
        mServer.setPolicy(Tags.PROVISION_ALLOW_BLUETOOTH, "0");
        mServer.setPolicy(Tags.PROVISION_PASSWORD_RECOVERY_ENABLED, "1");
        mServer.setPolicy(Tags.PROVISION_REQUIRE_MANUAL_SYNC_WHEN_ROAMING, "1");
        EasTestAccount.bindExchangeService(mApp, true);
        Activity setup = Robolectric.buildActivity(AccountSetupFinal.class,
                AccountSetupFinal.actionGetCreateAccountIntent(mApp, "com.android.exchange"))
                .setup().get();
        ((CheckBox) setup.findViewById(R.id.account_ssl)).setChecked(false);
        AccountSetupFinalTest.next(setup, "alice@example.com", "secret",
                "127.0.0.1:" + mServer.getPort());
        // The policy warning's message ends with the bluetooth item followed by "\n\n", the same
        // layout getPolicyRequiredWarningMsg builds.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString()
                .endsWith(mApp.getString(R.string.motorola_restricted_account_type_bluetooth) + "\n\n"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountSetupFinalTest.await(setup);

        // The setup result carries the new account's id; -1 means none was returned, and the
        // restore below would then find nothing.
        long id = shadowOf(setup).getResultIntent().getLongExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, -1);
        Account account = Account.restoreAccountWithId(mApp, id);
        assertEquals(Account.FLAGS_SECURITY_HOLD, account.mFlags & Account.FLAGS_SECURITY_HOLD);
        assertTrue(Policy.restorePolicyWithId(mApp, account.mPolicyKey).mRequireManualSyncWhenRoaming);
        // Setup holds the account and asks for the vendor's add-admin screen, not the platform's.
        assertEquals("com.motorola.app.action.ADD_DEVICE_ADMIN",
                shadowOf(setup).getNextStartedActivity().getAction());
        settle();

        // Passing true leaves the policy work to the app: after settle() the vendor manager must
        // hold the server's restrictions and the hold must be cleared.
        activateAdmin(true);
        settle();
        assertFalse(mVendor.isPolicyAllowed(mAdmin, 1));
        assertFalse(mVendor.isPolicyAllowed(mAdmin, 8));
        assertFalse(mVendor.isPolicyAllowed(mAdmin, 9));
        assertTrue(mVendor.getManualDataSyncinRoaming(mAdmin));
        assertEquals(0, Account.restoreAccountWithId(mApp, id).mFlags & Account.FLAGS_SECURITY_HOLD);

        mDpm.setActivePasswordSufficient(true);
        // A password-changed broadcast to the admin, sent after the password is marked sufficient,
        // makes the app send the vendor's recovery password to the server.
        mApp.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(mAdmin));
        settle();
        assertFalse(user.getDevicePassword().isEmpty());
        assertEquals(mVendor.getRecoveryPassword(mAdmin), user.getDevicePassword());
    }

    @Test
    public void savedRecoveryPasswordIsStoredOnTheServerAndTheAccountFlagged() throws Exception {
        mServer = new EasServer().start();
        ServerUser user = mServer.addUser("alice@example.com", "secret");
        Account eas = account("eas", "alice@example.com", exchangePolicy());
        EasTestAccount.bindExchangeService(mApp, true);
        SecurityPolicy.getInstance(mApp);
        settle();

        // The user makes the app an admin (its policies are set), then the device saves its
        // recovery password; while the device password is not sufficient the account is held.
        activateAdmin(true);
        settle();
        assertTrue(mVendor.isPasswordRecoveryEnabled(mAdmin));
        mVendor.setRecoveryPassword("1357");
        settle();
        assertNull(user.getDevicePassword());
        assertEquals(Account.FLAGS_SECURITY_HOLD,
                Account.restoreAccountWithId(mApp, eas.mId).mFlags);

        mDpm.setActivePasswordSufficient(true);
        mVendor.setRecoveryPassword("2468");
        settle();

        assertEquals("2468", user.getDevicePassword());
        assertEquals(0x4000, Account.restoreAccountWithId(mApp, eas.mId).mFlags & 0x4000);
        assertEquals("", EmailDPM.getInstance(mApp).getStoredRecoveryPassword());
    }
}
