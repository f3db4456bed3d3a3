/*
 * Runs the account's EAS operations against an in-process EasServer started fresh for each test.
 * The operations are settings checks, out-of-office, folder create/rename/delete, certificate
 * validation with recipient resolution, the recovery password, whole-message fetch, and outbox
 * sending with its error tracking. setUp starts the server with two users and saves an account
 * pointed at its port. It then syncs the folder list and binds the exchange service, and only
 * after that gets the MotoExchangeServiceProxy, so every test starts with local mailboxes that
 * carry server ids. Each result is checked on both sides: in the provider rows and in the
 * ServerUser's state.
 */
package com.motorola.exchange.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.android.email.EasTestAccount;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.adapter.Tags;
import com.motorola.emailcommon.SyncOutboxErrorManager;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.exchange.adapter.ResolveRecipients;
import com.motorola.exchange.service.MotoExchangeServiceProxy;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * The Exchange operations against the server stand-in, each entered where the app enters it: the
 * MotoExchangeServiceProxy bound to MotoExchangeService, the operation, or the Store.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeOperationsTest {
    private Context mContext;
    private EasServer mServer;
    /**
     * The server-side record of the account's user, read to confirm what each operation changed on
     * the server.
     */
    private ServerUser mUser;
    private Account mAccount;
    private MotoExchangeServiceProxy mProxy;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A new server per test, so folders, mail and policies set in one test do not reach the
        // next.
        mServer = new EasServer().start();
        mUser = mServer.addUser("alice@example.com", "secret");
        // The second user receives outbox mail and is the sender of fetched mail.
        mServer.addUser("carol@example.com", "pw");
        mAccount = account("secret");
        // Must run before any test looks up mailboxes. mailbox() and mailboxNamed() only find rows
        // this sync created.
        EasTestAccount.syncFolders(mContext, mAccount);
        EasTestAccount.bindExchangeService(mContext, true);
        mProxy = MotoExchangeServiceProxy.getInstance(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The error manager is a process singleton: the next test starts as a new app would.
        EasTestAccount.resetSingleton(SyncOutboxErrorManager.class);
    }

    /**
     * Saves a new account row on each call. account("wrong") therefore gives a second account for
     * the same address with a bad password and leaves mAccount as it is.
     */
    private Account account(String password) {
        Account account = EasTestAccount.account("eas", "alice@example.com", password,
                mServer.getPort());
        account.mDisplayName = "Alice";
        account.save(mContext);
        return account;
    }

    private Mailbox mailbox(int type) {
        return Mailbox.restoreMailboxOfType(mContext, mAccount.mId, type);
    }

    private Mailbox mailboxNamed(String name) {
        // Matches on display name within this account only. A null id means no row matched, and
        // the method then returns null.
        Long id = Utility.getFirstRowLong(mContext, Mailbox.CONTENT_URI, new String[] {"_id"},
                "displayName=? and accountKey=?", new String[] {name, "" + mAccount.mId}, null, 0);
        return id == null ? null : Mailbox.restoreMailboxWithId(mContext, id);
    }

    /** A self-signed certificate made by the JDK's keytool, valid from startDate for days. */
    private static String certificate(String alias, String startDate, int days) throws Exception {
        // createTempFile followed by delete leaves a unique path with no file, so keytool creates
        // the key store there instead of opening an empty file.
        File store = File.createTempFile("cert", ".p12");
        store.delete();
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", alias, "-dname", "CN=" + alias + ", EMAILADDRESS=" + alias
                        + "@example.com", "-validity", String.valueOf(days), "-storetype",
                "PKCS12", "-keystore", store.getPath(), "-storepass", "password"));
        // -startdate moves the validity window back. With null the certificate is valid from now
        // for the given days.
        if (startDate != null) {
            cmd.addAll(List.of("-startdate", startDate));
        }
        // Waits for keytool and fails the test on any non-zero exit.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "password".toCharArray());
        }
        store.delete();
        // Returns the DER bytes as MIME Base64, which wraps lines at 76 characters.
        return Base64.getMimeEncoder().encodeToString(
                ((X509Certificate) ks.getCertificate(alias)).getEncoded());
    }

    @Test
    public void checkSettingsAcceptsGoodCredentialsAndRefusesWrongOnes() throws Exception {
        // checkSettings reports through a Bundle. validate_result_code holds the outcome, and on
        // success validate_protocol_version holds the version the server offered, here 14.1.
        Bundle good = Store.getInstance(mAccount, mContext).checkSettings();
        assertEquals(MessagingException.NO_ERROR, good.getInt("validate_result_code"));
        assertEquals("14.1", good.getString("validate_protocol_version"));

        // Same address, another password: AUTHENTICATION_FAILED.
        Bundle bad = Store.getInstance(account("wrong"), mContext).checkSettings();
        assertEquals(MessagingException.AUTHENTICATION_FAILED, bad.getInt("validate_result_code"));

        // Once the server requires a password length, the check returns SECURITY_POLICIES_REQUIRED
        // with a Policy attached. Its mPasswordMinLength is parsed from the string "6".
        mServer.setPolicy(Tags.PROVISION_MIN_DEVICE_PASSWORD_LENGTH, "6");
        Bundle policy = Store.getInstance(mAccount, mContext).checkSettings();
        assertEquals(MessagingException.SECURITY_POLICIES_REQUIRED,
                policy.getInt("validate_result_code"));
        assertEquals(6, ((Policy) policy.getParcelable("validate_policy_set")).mPasswordMinLength);
    }

    @Test
    public void outOfOfficeIsSetAndReadBack() throws Exception {
        OutOfOfficeSettings set = new OutOfOfficeSettings(mAccount.mId);
        set.setEnabled(true);
        set.setTimeBased(true);
        // End is 86,400,000 ms, one day, after start. Both come back as the same long values.
        set.setStartTime(new Date(1_800_000_000_000L));
        set.setEndTime(new Date(1_800_086_400_000L));
        set.setMessageInternal("Back on Monday", 0);
        set.setExternalEnabled(true);
        set.setMessageExternal("Away", 0);
        // setOofSettings returns 1 on success, and the server then holds state 2 for this
        // time-based setting.
        assertEquals(1, mProxy.setOofSettings(set));
        assertEquals(2, mUser.getOof().getState());

        OutOfOfficeSettings got = mProxy.getOofSettings(mAccount.mId);
        // getIsOOFStatusUpdated shows the settings were read from the server. With wrong
        // credentials below it stays false.
        assertTrue(got.getIsOOFStatusUpdated());
        assertEquals(mAccount.mId, got.getAccountId());
        assertTrue(got.isEnabled() && got.isTimeBased() && got.isExternalEnabled());
        // External replies were enabled without being set for anyone, so isExternalAnyone stays
        // false.
        assertFalse(got.isExternalAnyone());
        assertEquals(1_800_000_000_000L, got.getStartTimeAsLong());
        assertEquals(1_800_086_400_000L, got.getEndTimeAsLong());
        assertEquals("Back on Monday", got.getMessageInternal());
        assertEquals("Away", got.getMessageExternal());

        // Wrong credentials: the settings are not reported as loaded
        Account other = account("wrong");
        assertFalse(mProxy.getOofSettings(other.mId).getIsOOFStatusUpdated());
    }

    @Test
    public void folderIsCreatedRenamedAndDeletedOnServerAndLocally() throws Exception {
        Mailbox inbox = mailbox(Mailbox.TYPE_INBOX);
        // createFolder returns 1 on success. The new row is linked to its parent by both the
        // server id and the local key.
        assertEquals(1, mProxy.createFolder(mAccount.mId, inbox.mId, "Projects"));
        Mailbox folder = mailboxNamed("Projects");
        assertNotNull(folder);
        assertEquals(inbox.mServerId, folder.mParentServerId);
        assertEquals(inbox.mId, folder.mParentKey);
        // Both low bits of the parent's mFlags are set once it has this child, and both are clear
        // again after the child is deleted.
        assertEquals(3, Mailbox.restoreMailboxWithId(mContext, inbox.mId).mFlags & 3);
        assertEquals(inbox.mServerId, mUser.getFolder(folder.mServerId).getParentId());

        // The same name under the same parent is refused, and nothing is added locally
        assertEquals(2, mProxy.createFolder(mAccount.mId, inbox.mId, "projects"));

        // Rename also returns 1 and changes the name both locally and on the server.
        assertEquals(1, mProxy.renameFolder(mAccount.mId, folder.mId, "Archive"));
        assertEquals("Archive", Mailbox.restoreMailboxWithId(mContext, folder.mId).mDisplayName);
        assertEquals("Archive", mUser.getFolder(folder.mServerId).getName());

        // Deleting removes the local row and the server folder and clears the parent's bits. It
        // also stores the server's new folder sync key on the account.
        assertEquals(1, mProxy.deleteFolder(mAccount.mId, folder.mId));
        assertNull(Mailbox.restoreMailboxWithId(mContext, folder.mId));
        assertNull(mUser.getFolder(folder.mServerId));
        assertEquals(0, Mailbox.restoreMailboxWithId(mContext, inbox.mId).mFlags & 3);
        assertEquals(mUser.getFolderSyncKey(),
                Account.restoreAccountWithId(mContext, mAccount.mId).mSyncKey);
    }

    @Test
    public void certificatesAreValidatedAndRecipientsResolved() throws Exception {
        // One certificate valid now and one whose 30 days ran out long ago. validateCertificate
        // returns 1 for the first and 7 for the second.
        String valid = certificate("bob", null, 365);
        String expired = certificate("old", "2000/01/01 00:00:00", 30);
        assertEquals(1, mProxy.validateCertificate(mAccount.mId, null, List.of(valid)));
        assertEquals(7, mProxy.validateCertificate(mAccount.mId, null, List.of(expired)));

        // With the certificate registered for the address, resolution returns status 1, the
        // display name, and the same certificate string.
        mServer.addRecipient("bob@example.com", "Bob", valid);
        ResolveRecipients r = new EasResolveRecipientsOperation(mContext, mAccount.mId)
                .resolveRecipients(List.of("bob@example.com"));
        assertEquals(1, r.getStatus());
        assertEquals("Bob", r.getRecipients().get(0).getDisplayName());
        assertEquals(List.of(valid), r.getRecipients().get(0).getCertificates());
    }

    @Test
    public void recoveryPasswordIsStored() throws Exception {
        // Returns 1, and the server keeps the password exactly as sent.
        assertEquals(1, mProxy.sendRecoveryPassword(mAccount.mId, "2468"));
        assertEquals("2468", mUser.getDevicePassword());
    }

    @Test
    public void messageIsFetchedWholeIntoItsBody() {
        Mailbox inbox = mailbox(Mailbox.TYPE_INBOX);
        // addMessage returns the server id. The local row must carry it for the fetch to find the
        // message.
        String serverId = mUser.addMessage(inbox.mServerId, "From: carol@example.com\r\n"
                + "To: alice@example.com\r\nSubject: Plan\r\nContent-Type: text/html\r\n\r\n"
                + "<p>The whole plan</p>\r\n", false);
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = mAccount.mId;
        m.mMailboxKey = inbox.mId;
        m.mServerId = serverId;
        // The row starts as partially loaded. After the fetch the flag is FLAG_LOADED_COMPLETE and
        // the body holds the HTML part.
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
        m.save(mContext);
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.mMessageKey = m.mId;
        // A one-element array, so the lambda can write the reported status back into the test.
        final int[] status = {-1};
        // The operation is given an Attachment, but only its message key is set here. The
        // callback's third argument is the status, and performOperation and the status both give 0
        // on success.
        assertEquals(0, new EasFetchEntireMessageOperation(mContext, mAccount.mId, att,
                (messageId, attachmentId, s, progress) -> status[0] = s).performOperation());
        assertEquals(0, status[0]);
        assertTrue(EmailContent.Body.restoreBodyWithMessageId(mContext, m.mId).mHtmlContent
                .contains("The whole plan"));
        assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE,
                EmailContent.Message.restoreMessageWithId(mContext, m.mId).mFlagLoaded);

        // A message that is gone is reported as such
        att.mMessageKey = 9999;
        new EasFetchEntireMessageOperation(mContext, mAccount.mId, att,
                (messageId, attachmentId, s, progress) -> status[0] = s).performOperation();
        // With a message key that has no row, the callback reports 16.
        assertEquals(16, status[0]);
    }

    private EmailContent.Message outboxMessage(String to, String subject) {
        // Passes 0 as the last argument, the position where SmimeTest's helper passes S/MIME
        // flags.
        return EasTestAccount.outboxMessage(mContext, mAccount, to, subject, "Hello", 0);
    }

    private void syncOutbox() {
        EasTestAccount.syncOutbox(mContext, mAccount);
    }

    @Test
    public void outboxIsSentAndARefusedMessageTrackedAndHeld() {
        EmailContent.Message ok = outboxMessage("carol@example.com", "Lunch");
        // nobody@example.com is in a hosted domain but unknown: Status 116, a permanent error
        EmailContent.Message refused = outboxMessage("nobody@example.com", "Lost");
        // One sync handles both messages. The accepted one reaches the server's sent mail and the
        // other user's folder "1", and its local row is deleted.
        syncOutbox();
        assertEquals(1, mUser.getSentMail().size());
        assertTrue(mUser.getSentMail().get(0).contains("Subject: Lunch"));
        assertTrue(mServer.getUser("carol@example.com").getFolder("1").getMessages().get(0)
                .mime.contains("Subject: Lunch"));
        assertNull(EmailContent.Message.restoreMessageWithId(mContext, ok.mId));
        // The refused message stays with bit 2 of mMotorolaFlags set, and exactly one notification
        // is posted.
        assertEquals(2, EmailContent.Message.restoreMessageWithId(mContext, refused.mId)
                .mMotorolaFlags & 2);
        NotificationManager nm = mContext.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());

        // A message marked as refused is not sent again
        syncOutbox();
        // The second sync sends nothing more, so that bit keeps the message out of later sends.
        assertEquals(1, mUser.getSentMail().size());
    }

    @Test
    public void retryTestModeTracksTheSubjectsHttpErrorForRetry() {
        // With this preference on, the subject "503 Busy" is taken as the server's HTTP error, as
        // the test name has it.
        mContext.getSharedPreferences("EnableErrorRetryFT", Context.MODE_PRIVATE).edit()
                .putBoolean("enableErrorRetryFT", true).commit();
        EmailContent.Message m = outboxMessage("carol@example.com", "503 Busy");
        syncOutbox();
        EmailContent.Message after = EmailContent.Message.restoreMessageWithId(mContext, m.mId);
        // The message is kept with a retry timestamp and no refused bit, unlike the permanent 116
        // case above. Nothing reaches sent mail, and an alarm is scheduled.
        assertTrue(after.mRetryErrorTimestamp > 0);
        assertEquals(0, after.mMotorolaFlags);
        assertTrue(mUser.getSentMail().isEmpty());
        assertNotNull(Shadows.shadowOf(mContext.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm());
    }
}
