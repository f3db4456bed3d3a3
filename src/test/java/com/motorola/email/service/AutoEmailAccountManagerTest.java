/*
 * Drives the account auto-creation service with intents and checks the answer it broadcasts, along
 * with the accounts it leaves behind. request() clears earlier broadcasts, starts the service, and
 * polls the main looper until the answer action appears. IMAP requests carry passwords encrypted
 * with SimpleEncryptUtil, and the Exchange case runs against a local EasServer. The codes seen are
 * 0 for created, 1 for a repeated request, 2 for any bad parameter, and 6 for a wrong Exchange
 * password.
 */
package com.motorola.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.util.SimpleEncryptUtil;

import easserver.EasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoEmailAccountManagerTest {
    private static final String FINISHED = "com.motorola.email.AutoEmailAccountManager.FINISHED";
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Intent imapRequest() {
        // The password travels encrypted, and the service stores it decrypted, as the check that
        // recv.mPassword equals "secret" shows.
        String secret = SimpleEncryptUtil.encrypt("secret", null, SimpleEncryptUtil.STORE_CBC_ENCRYPTED);
        return new Intent("com.motorola.email.AUTO_CREATE_ACCOUNT")
                .putExtra("email", "bob@example.com").putExtra("user_name", "Bob")
                .putExtra("server_type", "imap").putExtra("sync_interval", 30)
                .putExtra("in_login", "bob").putExtra("in_password", secret)
                .putExtra("in_server_address", "imap.example.com")
                .putExtra("in_server_port", 993).putExtra("in_security", 1)
                .putExtra("out_login", "bob").putExtra("out_password", secret)
                .putExtra("out_server_address", "smtp.example.com")
                .putExtra("out_server_port", 587).putExtra("out_security", 3);
    }

    /** Starts the service with the request and answers the broadcast it ends with. */
    private Intent request(Intent intent, String answer) throws InterruptedException {
        // Clearing first stops a FINISHED left over from an earlier request in the same test from
        // being taken as this request's answer.
        shadowOf(mApp).clearBroadcastIntents();
        Robolectric.buildService(AutoEmailAccountManager.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times with 10 ms sleeps, because the answer may be broadcast after work
        // off the main thread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
                if (answer.equals(sent.getAction())) {
                    return sent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + answer);
        return null;
    }

    @Test
    public void imapAccountIsCreatedWithTheAskedSettingsThenRefusedAsDuplicate() throws Exception {
        Intent done = request(imapRequest(), FINISHED);
        assertEquals(0, done.getIntExtra("result", -1));
        // The new account's id comes back as a serializable Long extra.
        Account account = Account.restoreAccountWithId(mApp, (Long) done.getSerializableExtra("acc_id"));
        assertEquals("bob@example.com", account.mEmailAddress);
        assertEquals("Bob", account.mSenderName);
        assertEquals(30, account.mSyncInterval);
        assertEquals(0, account.mFlags & 0x30);
        HostAuth recv = account.getOrCreateHostAuthRecv(mApp);
        assertEquals("imap", recv.mProtocol);
        assertEquals("imap.example.com", recv.mAddress);
        assertEquals(993, recv.mPort);
        assertEquals("secret", recv.mPassword);
        HostAuth send = account.getOrCreateHostAuthSend(mApp);
        // The outgoing side of an IMAP request is stored as SMTP on port 587.
        assertEquals("smtp", send.mProtocol);
        assertEquals(587, send.mPort);
        assertEquals(account.mId, Mailbox.restoreMailboxOfType(mApp, account.mId, Mailbox.TYPE_INBOX).mAccountKey);
        // IMAP accounts are registered on the device under the com.android.email type.
        android.accounts.Account[] device = AccountManager.get(mApp).getAccountsByType("com.android.email");
        assertEquals(1, device.length);
        assertEquals("bob@example.com", device[0].name);

        // Repeating the same request finds the existing account and answers 1.
        assertEquals(1, request(imapRequest(), FINISHED).getIntExtra("result", -1));
    }

    @Test
    public void exchangeAccountIsCheckedOnTheServerThenCreatedOrRefusedForItsPassword()
            throws Exception {
        EasServer server = new EasServer().start();
        try {
            // The server knows only the password "secret", so the first request below is refused.
            server.addUser("alice@example.com", "secret");
            Intent eas = new Intent("com.motorola.email.AUTO_CREATE_ACCOUNT")
                    .putExtra("email", "alice@example.com").putExtra("user_name", "Alice")
                    .putExtra("server_type", "eas").putExtra("in_login", "alice@example.com")
                    .putExtra("in_password", SimpleEncryptUtil.encrypt("wrong", null,
                            SimpleEncryptUtil.STORE_CBC_ENCRYPTED))
                    .putExtra("in_server_address", "127.0.0.1")
                    .putExtra("in_server_port", server.getPort()).putExtra("in_security", 0);
            assertEquals(6, request(eas, FINISHED).getIntExtra("result", -1));
            // A refused password leaves no device account behind.
            assertEquals(0, AccountManager.get(mApp).getAccounts().length);

            // The same intent is reused with only the password changed.
            eas.putExtra("in_password", SimpleEncryptUtil.encrypt("secret", null,
                    SimpleEncryptUtil.STORE_CBC_ENCRYPTED));
            Intent done = request(eas, FINISHED);
            assertEquals(0, done.getIntExtra("result", -1));
            Account account = Account.restoreAccountWithId(mApp, (Long) done.getSerializableExtra("acc_id"));
            assertEquals("eas", account.getProtocol(mApp));
            assertEquals(server.getPort(), account.getOrCreateHostAuthRecv(mApp).mPort);
            // Exchange accounts are registered under the com.android.exchange type.
            android.accounts.Account[] device = AccountManager.get(mApp).getAccountsByType("com.android.exchange");
            assertEquals(1, device.length);
            assertEquals("alice@example.com", device[0].name);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void missingOrWrongParametersAnswerParameterIssue() throws Exception {
        Intent noUser = imapRequest();
        noUser.removeExtra("user_name");
        // The cases are a foreign action, a missing user name, an unsupported server type, an
        // in_security value of 9, and an empty outgoing address.
        Intent[] bad = {
                new Intent("some.other.ACTION"),
                noUser,
                imapRequest().putExtra("server_type", "smtp"),
                imapRequest().putExtra("in_security", 9),
                imapRequest().putExtra("out_server_address", ""),
        };
        for (Intent intent : bad) {
            assertEquals(2, request(intent, FINISHED).getIntExtra("result", -1));
        }
        // None of the bad requests created a device account.
        assertEquals(0, AccountManager.get(mApp).getAccounts().length);
    }

    @Test
    public void deleteWithNoAddressesAnswersAnEmptyList() throws Exception {
        Intent done = request(new Intent("com.motorola.email.DELETE_ACCOUNT"),
                "com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED");
        // With no addresses given, both the address and id extras are absent rather than empty
        // arrays.
        assertNull(done.getStringArrayExtra("email_array"));
        assertNull(done.getSerializableExtra("deleted_ids"));
    }
}
