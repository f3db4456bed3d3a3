/*
 * Robolectric tests for the account setup screen: how the device's add-account request is routed,
 * how bad input is rejected, and full account creation against an in-process EAS server and a
 * GreenMail IMAP server. next and await are public static so other tests can drive the same
 * screen; next fills the three fields and taps Next, and await pumps the main looper until the
 * check ends. setUp runs the wrong-then-right-password flow and returns the stored account, while
 * mailboxes counts an account's folders of one type. Tests that start a server stop it in a
 * finally block, and the policy test resets the EmailDPM singleton before and after it runs.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.email.EasTestAccount;
import com.android.email.R;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.motorola.email.mmi.epm.EmailDPM;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import easserver.EasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupFinalTest {
    /** Types the input, taps Next and answers what the screen then shows as its error. */
    public static String next(Activity activity, String address, String password, String server)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.account_email)).setText(address);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        ((EditText) activity.findViewById(R.id.account_server)).setText(server);
        // Next starts validation and, for well-formed input, the server check; the caller gets
        // whatever message the screen ends up showing.
        activity.findViewById(R.id.next).performClick();
        return await(activity);
    }

    /** Waits while the screen checks or saves, until it shows an error, a dialog or finishes. */
    public static String await(Activity activity) throws InterruptedException {
        // Validation errors are set right away, so the loop below only waits while the error line
        // reads the checking text.
        TextView error = activity.findViewById(R.id.account_error);
        String checking = activity.getString(R.string.account_setup_checking);
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 1000 rounds of 10 ms, about 10 s, stopping early once the text changes, the
        // activity finishes or a dialog is showing.
        for (int i = 0; i < 1000 && checking.equals(error.getText().toString())
                && !activity.isFinishing() && (ShadowDialog.getLatestDialog() == null
                        || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return error.getText().toString();
    }

    /** The device's "Add account" binds the app's authenticator for the type and opens setup. */
    @Test
    public void devicesAddAccountOpensSetupForTheAccountType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app is marked as a system app before the add-account requests below are made.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        // For the "com.android.exchange" type the returned intent opens setup directly and carries
        // the type as its flow extra.
        Intent exchange = EasTestAccount.addAccount(app, "com.android.exchange");
        assertEquals(AccountSetupFinal.class.getName(), exchange.getComponent().getClassName());
        assertEquals("com.android.exchange",
                exchange.getStringExtra(AccountSetupFinal.EXTRA_FLOW_ACCOUNT_TYPE));

        // With the carrier property overridden, the email type instead routes to the chooser
        // action in account-manager flow mode.
        ShadowSystemProperties.override("ro.carrier", "vzw");
        Intent imap = EasTestAccount.addAccount(app, "com.android.email");
        assertEquals("com.motorola.setup.email.LAUNCH_EMAILCHOOSER", imap.getAction());
        assertEquals(AccountSetupFinal.FLOW_MODE_ACCOUNT_MANAGER,
                imap.getIntExtra(AccountSetupFinal.EXTRA_FLOW_MODE, -1));
    }

    @Test
    public void badInputIsNamedAndNothingIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The create-account intent for the exchange type preselects the EAS protocol.
        Activity activity = Robolectric.buildActivity(AccountSetupFinal.class,
                AccountSetupFinal.actionGetCreateAccountIntent(context, "com.android.exchange"))
                .setup().get();
        assertEquals(R.id.protocol_eas,
                ((RadioGroup) activity.findViewById(R.id.account_protocol)).getCheckedRadioButtonId());

        // An empty address and one without a domain both give the address error; an empty password
        // gives the password error; an empty server and a non-numeric port give the server error.
        assertEquals(activity.getString(R.string.account_setup_error_address), next(activity, "", "pw", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_address), next(activity, "bob", "pw", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_password), next(activity, "bob@example.com", "", "h"));
        assertEquals(activity.getString(R.string.account_setup_error_server), next(activity, "bob@example.com", "pw", ""));
        assertEquals(activity.getString(R.string.account_setup_error_server), next(activity, "bob@example.com", "pw", "h:x"));

        // A server that can't be checked: its error is shown and the screen stays.
        ((TextView) activity.findViewById(R.id.account_ssl)).performClick();
        String error = next(activity, "bob@example.com", "pw", "127.0.0.1:1");
        assertTrue(error, error.startsWith("Couldn't set up the account"));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.next).isEnabled());
        // A failed check leaves no account row in the provider and no account on the device.
        assertNull(Utility.getFirstRowLong(context, Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                null, null, null, 0));
        assertEquals(0, AccountManager.get(context).getAccounts().length);
    }

    /** Fills the screen for a server without SSL: a wrong password is refused, then the right one saves. */
    private static Account setUp(boolean eas, String address, String server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(AccountSetupFinal.class,
                AccountSetupFinal.actionNewAccountIntent(context)).setup().get();
        ((RadioGroup) activity.findViewById(R.id.account_protocol))
                .check(eas ? R.id.protocol_eas : R.id.protocol_imap);
        ((CheckBox) activity.findViewById(R.id.account_ssl)).setChecked(false);

        // A wrong password gives the auth error, and the screen stays with nothing saved.
        assertEquals(activity.getString(R.string.account_setup_error_auth),
                next(activity, address, "wrong", server));
        assertFalse(activity.isFinishing());
        assertNull(Utility.getFirstRowLong(context, Account.CONTENT_URI, EmailContent.ID_PROJECTION,
                null, null, null, 0));
        assertEquals(0, AccountManager.get(context).getAccounts().length);

        // The correct password must be "secret", matching the users the callers register.
        next(activity, address, "secret", server);
        // Success returns RESULT_OK with the new account's id and starts the mail UI with the same
        // id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, -1);
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailActivityEmail.class.getName(), launcher.getComponent().getClassName());
        assertEquals(id, launcher.getLongExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, -1));
        Account account = Account.restoreAccountWithId(context, id);
        assertEquals(address, account.mEmailAddress);
        assertEquals(0, account.mFlags & 0x10);
        // Exactly one device account exists, named by the address.
        android.accounts.Account[] device = AccountManager.get(context).getAccounts();
        assertEquals(1, device.length);
        assertEquals(address, device[0].name);
        return account;
    }

    private static int mailboxes(Account account, int type) {
        // Counts the account's mailboxes of one type; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Mailbox.CONTENT_URI, EmailContent.ID_PROJECTION, "accountKey=? and type=?",
                new String[] {"" + account.mId, "" + type}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void exchangeAccountIsCheckedOnTheServerSavedAndItsFoldersSynced() throws Exception {
        EasServer server = new EasServer().start();
        try {
            server.addUser("alice@example.com", "secret");
            // The address must be the one registered on the server, since setUp always uses
            // "secret" as the correct password.
            Account account = setUp(true, "alice@example.com", "127.0.0.1:" + server.getPort());
            Context context = RuntimeEnvironment.getApplication();
            assertEquals("eas", account.getProtocol(context));
            // A set sync key shows that the folder sync against the server ran during setup.
            assertNotNull(account.mSyncKey);
            // The setup's own Inbox and Outbox became the server's folders; no second ones.
            assertEquals(1, mailboxes(account, Mailbox.TYPE_INBOX));
            assertEquals(1, mailboxes(account, Mailbox.TYPE_OUTBOX));
            assertNotNull(Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_INBOX).mServerId);
            assertEquals(1, mailboxes(account, Mailbox.TYPE_SENT));
            // The device account is filed under the exchange type.
            assertEquals("com.android.exchange",
                    AccountManager.get(context).getAccounts()[0].type);
        } finally {
            server.stop();
        }
    }

    @Test
    public void imapAccountIsRefusedWhileThePolicyForbidsPopImap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resetting the singleton keeps this test's policy from mixing with any instance created
        // earlier; the finally block resets it again afterwards.
        EasTestAccount.resetSingleton(EmailDPM.class);
        EmailDPM.getInstance(context).setPopImapAllowed(false);
        // Port 0 with dynamicPort lets GreenMail take any free port, read back through
        // getImap().getPort().
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        greenMail.start();
        try {
            greenMail.setUser("bob@example.com", "bob@example.com", "secret");
            Activity activity = Robolectric.buildActivity(AccountSetupFinal.class,
                    AccountSetupFinal.actionNewAccountIntent(context)).setup().get();
            ((CheckBox) activity.findViewById(R.id.account_ssl)).setChecked(false);
            // With the policy forbidding POP/IMAP, valid credentials are still refused with the
            // policy error and no account row is stored.
            assertEquals(activity.getString(R.string.account_setup_error_pop_imap_not_allowed),
                    next(activity, "bob@example.com", "secret",
                            "127.0.0.1:" + greenMail.getImap().getPort()));
            assertNull(Utility.getFirstRowLong(context, Account.CONTENT_URI,
                    EmailContent.ID_PROJECTION, null, null, null, 0));
        } finally {
            greenMail.stop();
            EasTestAccount.resetSingleton(EmailDPM.class);
        }
    }

    @Test
    public void imapAccountIsCheckedByLoggingIn() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        greenMail.start();
        try {
            greenMail.setUser("bob@example.com", "bob@example.com", "secret");
            // An IMAP account is checked by logging in to GreenMail; after saving, the account has
            // exactly one Inbox.
            Account account = setUp(false, "bob@example.com",
                    "127.0.0.1:" + greenMail.getImap().getPort());
            assertEquals("imap", account.getProtocol(RuntimeEnvironment.getApplication()));
            assertEquals(1, mailboxes(account, Mailbox.TYPE_INBOX));
        } finally {
            greenMail.stop();
        }
    }
}
