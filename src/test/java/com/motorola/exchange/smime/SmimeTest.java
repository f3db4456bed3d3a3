/*
 * Tests S/MIME end to end with an in-process EAS server and a shadowed KeyChain holding the user's
 * key under alias user. It covers the settings fragment, outgoing signed and encrypted mail
 * decrypted again with openssl, incoming mail built by openssl and parsed through the proxy, and
 * the alias re-check after KEYCHAIN_CHANGED. setUp loads the PKCS#12 file named by the
 * keychain.p12 system property, makes AsyncTasks run inline, starts the server and saves an
 * account with that alias before syncing folders and binding the service. openssl and keytool run
 * as child processes in a per-test temporary folder, so both must be installed where the tests
 * run.
 */
package com.motorola.exchange.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.security.KeyChain;

import com.android.email.EasTestAccount;
import com.android.email.activity.setup.CertificateRequestor;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.android.cryptography.CryptographicMode;
import com.motorola.email.setup.SMIMESettingsFragment;
import com.motorola.email.setup.StorageChangedService;
import com.motorola.exchange.service.MotoExchangeServiceProxy;

import easserver.EasServer;
import easserver.ServerUser;

import keychain.ShadowKeyChain;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * S/MIME against the Exchange stand-in with the KeyChain stand-in's certificate (alias "user",
 * user@example.com): settings, sending signed and encrypted, parsing received mail, and the
 * re-check after a key store change.
 */
@RunWith(RobolectricTestRunner.class)
public class SmimeTest {
    /**
     * A new folder per test, used as openssl's working directory, so file names such as carol.key
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mContext;
    private EasServer mServer;
    private ServerUser mUser;
    private Account mAccount;
    private MotoExchangeServiceProxy mProxy;
    /**
     * user.crt lies beside the PKCS#12 file. Outgoing mail must be signed with it, and incoming
     * test mail is encrypted to it.
     */
    private File mUserCert;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        File p12 = new File(System.getProperty("keychain.p12"));
        mUserCert = new File(p12.getParentFile(), "user.crt");
        ShadowKeyChain.installPkcs12(p12, "password".toCharArray());
        // Runs AsyncTask work on the calling thread, so settings loads and saves finish before the
        // next line of a test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new EasServer().start();
        mUser = mServer.addUser("user@example.com", "secret");
        mServer.addUser("carol@example.com", "pw");
        mAccount = EasTestAccount.account("eas", "user@example.com", "secret", mServer.getPort());
        mAccount.mCertAlias = "user";
        // -3 is the algorithm whose summary the settings test reads as AES-256.
        mAccount.mEncryptionAlgorithm = -3;
        mAccount.save(mContext);
        EasTestAccount.syncFolders(mContext, mAccount);
        EasTestAccount.bindExchangeService(mContext, true);
        mProxy = MotoExchangeServiceProxy.getInstance(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Resets the process-wide cryptographic mode the FIPS test turns on, so it does not carry
        // into later tests.
        CryptographicMode.setEnabledCryptographicMode(0);
    }

    /**
     * Runs openssl in the temp folder with stderr merged into stdout. It returns the output, or
     * null on a non-zero exit, and callers assert it is not null.
     */
    private String openssl(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(mTmp.getRoot()).redirectErrorStream(true)
                .start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() == 0 ? out : null;
    }

    /** A key and certificate for an address, as carol.key / carol.crt in the temp folder. */
    private String makeCertificate(String name, String address) throws Exception {
        // -nodes leaves the key unencrypted, so later openssl calls need no passphrase. The
        // address goes into subjectAltName as an email entry.
        assertNotNull(openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                "-keyout", name + ".key", "-out", name + ".crt", "-subj", "/CN=" + name,
                "-addext", "subjectAltName=email:" + address));
        // Returns the certificate as plain Base64 DER, the form the server is given and the form
        // other certificates are compared in.
        return der(new File(mTmp.getRoot(), name + ".crt"));
    }

    private static String der(File pem) throws Exception {
        try (InputStream in = new FileInputStream(pem)) {
            // Parsing and re-encoding turns the PEM file into DER, so two encodings of one
            // certificate compare equal.
            return Base64.getEncoder().encodeToString(CertificateFactory.getInstance("X.509")
                    .generateCertificate(in).getEncoded());
        }
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(mTmp.getRoot(), name).toPath());
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(new File(mTmp.getRoot(), name).toPath(), text);
    }

    private Mailbox mailbox(int type) {
        return Mailbox.restoreMailboxOfType(mContext, mAccount.mId, type);
    }

    private void setAccount(Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        // Arguments come in column/value pairs and every value is stored as a string. An odd count
        // throws on the last key.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // Writes to the provider row. Tests read the effect back through stored().
        mAccount.update(mContext, v);
    }

    private Account stored() {
        return Account.restoreAccountWithId(mContext, mAccount.mId);
    }

    // ---- S/MIME settings

    private ActivityController<Activity> host() {
        // The account id goes on the host activity's intent under BUNDLE_KEY_ACCOUNT_ID.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class, new Intent()
                .putExtra(SMIMESettingsFragment.BUNDLE_KEY_ACCOUNT_ID, mAccount.mId)).setup();
        // commitNow attaches the fragment at once. Idling the main looper then lets its work
        // finish before any preference is read.
        c.get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, new SMIMESettingsFragment(), "smime").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static Preference pref(Activity a, String key) {
        return ((SMIMESettingsFragment) a.getFragmentManager().findFragmentByTag("smime"))
                .findPreference(key);
    }

    private static void change(Activity a, String key, Object value) {
        Preference p = pref(a, key);
        // Calls the change listener directly, as a user edit would, and gives it the value in the
        // type that preference uses.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    /** Taps the certificate, runs the picker it starts and hands its result back. */
    private void pickCertificate(ActivityController<Activity> c, String alias) {
        Preference cert = pref(c.get(), "motorola_smime_certificate");
        // The click must start an activity for result with ACTION_REQUEST_CERT and this eas URI,
        // and the package manager must resolve it to CertificateRequestor.
        cert.getOnPreferenceClickListener().onPreferenceClick(cert);
        ShadowActivity shadow = shadowOf(c.get());
        Intent request = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(CertificateRequestor.ACTION_REQUEST_CERT, request.getAction());
        assertEquals(Uri.parse("eas://com.android.emailcommon/certrequest"), request.getData());
        assertEquals(CertificateRequestor.class.getName(), mContext.getPackageManager()
                .resolveActivity(request, 0).activityInfo.name);
        // The picker runs as a real activity on a copy of the request. Its own result is handed
        // back, with the alias added only when one is given, so null keeps whatever the picker
        // chose.
        Activity picker = Robolectric.buildActivity(CertificateRequestor.class,
                new Intent(request)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(picker).getResultIntent();
        if (alias != null) {
            result.putExtra(CertificateRequestor.RESULT_EXTRA_ALIAS, alias);
        }
        // peek left the request queued. getNextStartedActivityForResult takes it off, and
        // receiveResult matches the result to that same intent.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowAndSaveAlgorithmsDefaultsAndAPickedCertificate() throws Exception {
        // An empty alias makes the screen start with "No certificate", and with no certificate the
        // encryption choice is disabled.
        setAccount("certAlias", "");
        ActivityController<Activity> c = host();
        Activity a = c.get();
        assertEquals("AES-256", pref(a, "motorola_smime_encryption").getSummary());
        assertEquals("No certificate", pref(a, "motorola_smime_certificate").getSummary());
        assertFalse(pref(a, "motorola_smime_encryption").isEnabled());

        // The list preferences get strings and the checkbox gets a Boolean. "-1" turns the
        // encryption summary into AES-128.
        change(a, "motorola_smime_encryption", "-1");
        change(a, "motorola_smime_signature", "-1");
        change(a, "motorola_smime_signature_default", true);
        assertEquals("AES-128", pref(a, "motorola_smime_encryption").getSummary());

        // With null the picker's own choice stands, and it comes back as user. Signing then
        // becomes available and the default checkbox shows checked.
        pickCertificate(c, null);
        assertEquals("user", pref(a, "motorola_smime_certificate").getSummary());
        assertTrue(pref(a, "motorola_smime_signature").isEnabled());
        assertTrue(((CheckBoxPreference) pref(a, "motorola_smime_signature_default")).isChecked());
        // Pausing saves: -1 for both algorithms, mSmimeFlags 2 after the sign-by-default change,
        // and alias user.
        c.pause();
        Account saved = stored();
        assertEquals(-1, saved.mEncryptionAlgorithm);
        assertEquals(-1, saved.mSignAlgorithm);
        assertEquals(2, saved.mSmimeFlags);
        assertEquals("user", saved.mCertAlias);

        // An expired certificate is refused by the server: its dialog shows, the alias stays
        File old = new File(mTmp.getRoot(), "old.p12");
        // keytool makes a key for the user's address whose 30 days of validity ended long ago.
        // Installing it adds alias old to the KeyChain.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "old", "-dname", "CN=Old",
                "-ext", "SAN=email:user@example.com", "-startdate", "2000/01/01 00:00:00",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", old.getPath(),
                "-storepass", "password").start().waitFor());
        ShadowKeyChain.installPkcs12(old, "password".toCharArray());
        // Resumed after the save, so the same fragment takes the next pick.
        c.resume();
        pickCertificate(c, "old");
        // The dialog is found by its TAG, and the unchanged summary shows old was not taken.
        assertNotNull(a.getFragmentManager().findFragmentByTag(
                SMIMESettingsFragment.InvalidCertDialog.TAG));
        assertEquals("user", pref(a, "motorola_smime_certificate").getSummary());

        // Leaving the picker without a choice clears the certificate
        ShadowKeyChain.reset();
        // With the KeyChain emptied, the picker returns no alias. That clears the summary and,
        // after pause, stores an empty alias.
        pickCertificate(c, null);
        assertEquals("No certificate", pref(a, "motorola_smime_certificate").getSummary());
        c.pause();
        assertEquals("", stored().mCertAlias);
    }

    @Test
    public void fipsModeOffersOnlyFipsAlgorithmsAndReplacesOthers() {
        // RC2 64-bit and MD5 are not FIPS algorithms
        setAccount("certAlias", "", "encryptionAlgorithm", 3, "signAlgorithm", 1);
        // Mode 1 is set before host(), so the fragment builds its lists under it: 4 encryption
        // entries and 2 signature values. The stored 3 is shown as AES-256 and saved back as -3.
        CryptographicMode.setEnabledCryptographicMode(1);
        ActivityController<Activity> c = host();
        ListPreference enc = (ListPreference) pref(c.get(), "motorola_smime_encryption");
        assertEquals(4, enc.getEntries().length);
        assertEquals(2, ((ListPreference) pref(c.get(), "motorola_smime_signature"))
                .getEntryValues().length);
        assertEquals("AES-256", enc.getSummary());
        c.pause();
        assertEquals(-3, stored().mEncryptionAlgorithm);
    }

    // ---- outgoing S/MIME

    private EmailContent.Message outboxMessage(String to, int smimeFlags) {
        // Subject and body are fixed, so the sent MIME can be searched for "Secret" and checked
        // for the body's Base64.
        return EasTestAccount.outboxMessage(mContext, mAccount, to, "Secret", "Meet at noon",
                smimeFlags);
    }

    private void syncOutbox() {
        EasTestAccount.syncOutbox(mContext, mAccount);
    }

    @Test
    public void messageGoesOutSignedAndEncryptedForItsRecipients() throws Exception {
        // Both the recipient and the sender are registered with certificates before the message is
        // queued.
        mServer.addRecipient("carol@example.com", "Carol", makeCertificate("carol",
                "carol@example.com"));
        mServer.addRecipient("user@example.com", "User", der(mUserCert));
        // 0xC asks for signing and encryption. The sent mail is one enveloped-data message with a
        // single MIME-Version header.
        outboxMessage("carol@example.com", 0xC);
        syncOutbox();
        assertEquals(1, mUser.getSentMail().size());
        String sent = mUser.getSentMail().get(0);
        assertTrue(sent.contains("Subject: Secret"));
        assertTrue(sent.contains("pkcs7-mime; smime-type=enveloped-data"));
        assertEquals(sent.indexOf("MIME-Version:"), sent.lastIndexOf("MIME-Version:"));
        // Once every CRLF is removed no newline may remain, so all line ends are CRLF.
        assertFalse(sent.replace("\r\n", "").contains("\n"));
        String body = Base64.getEncoder().encodeToString("Meet at noon".getBytes());
        // The body's Base64 must not appear in the sent MIME, so the content is not in clear.
        assertFalse(sent.contains(body));

        write("sent.eml", sent);
        // Decrypting with the recipient's key gives a multipart/signed message.
        assertNotNull(openssl("smime", "-decrypt", "-in", "sent.eml", "-inkey", "carol.key",
                "-out", "signed.eml"));
        assertTrue(read("signed.eml").contains("multipart/signed"));
        // -noverify skips the signer's chain check. The signer certificate written out must equal
        // user.crt, and the signed content must hold the body.
        assertNotNull(openssl("smime", "-verify", "-noverify", "-in", "signed.eml",
                "-signer", "signer.pem", "-out", "plain.eml"));
        assertTrue(read("plain.eml").contains(body));
        assertEquals(der(mUserCert), der(new File(mTmp.getRoot(), "signer.pem")));
    }

    @Test
    public void messageThatCannotBeEncryptedOrSignedIsHeldAndMarked() {
        // No certificate is known for this recipient, so the encrypt request (0x8) fails. Bits
        // 0x3000 are set and the address is listed in mInvalidRecip.
        EmailContent.Message m = outboxMessage("dave@example.com", 0x8);
        syncOutbox();
        EmailContent.Message after = EmailContent.Message.restoreMessageWithId(mContext, m.mId);
        assertEquals(0x3000, after.mSmimeFlags & 0x3000);
        assertTrue(after.mInvalidRecip.contains("dave@example.com"));

        // Own certificate gone from the device: "not found" (0x8000), not "expired" (0x4000)
        ShadowKeyChain.remove("user");
        // Signing only (0x4), with the user's key removed. Masked with 0xD000 the flags give
        // 0x9000, which is 0x8000 plus 0x1000 with 0x4000 clear.
        m = outboxMessage("carol@example.com", 0x4);
        syncOutbox();
        assertEquals(0x9000, EmailContent.Message.restoreMessageWithId(mContext, m.mId)
                .mSmimeFlags & 0xD000);
        // Neither message reaches the server.
        assertTrue(mUser.getSentMail().isEmpty());
    }

    /**
     * A message refused once (no certificate for its recipient) and then sent unencrypted, as the
     * error dialog's OK has it, leaves no "not sent" notification.
     */
    @Test
    public void sendErrorNotificationGoesOnceTheMessageIsSent() {
        // The server has no certificate for this recipient, so the first sync refuses the message
        // and posts one notification.
        EmailContent.Message m = outboxMessage("dave@elsewhere.org", 0x8);
        syncOutbox();
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Clearing both flag columns on the row lets the next sync send the message unencrypted,
        // and the notification is removed once it is sent.
        ContentValues values = new ContentValues();
        values.put("smimeFlags", 0);
        values.put("motorolaFlags", 0);
        EmailContent.update(mContext, EmailContent.Message.CONTENT_URI, m.mId, values);
        syncOutbox();
        assertEquals(1, mUser.getSentMail().size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    // ---- incoming S/MIME

    private static final String CONTENT = "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nQuarterly figures attached\r\n"
            + "--b\r\nContent-Type: text/csv; name=\"figures.csv\"\r\n"
            + "Content-Disposition: attachment; filename=\"figures.csv\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n"
            + Base64.getEncoder().encodeToString("a,b\n1,2\n".getBytes()) + "\r\n--b--\r\n";

    /** Puts the MIME on the server's inbox and the message's row locally; parses it. */
    private EmailContent.Message receive(String mime, int smimeFlags) {
        // The row is marked fully loaded with the given S/MIME flags. waitForCompletion holds the
        // test until the parse is done, and only then is the row read back.
        Mailbox inbox = mailbox(Mailbox.TYPE_INBOX);
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = mAccount.mId;
        m.mMailboxKey = inbox.mId;
        // The server id ties the local row to the MIME placed on the server.
        m.mServerId = mUser.addMessage(inbox.mServerId, mime, false);
        m.mSmimeFlags = smimeFlags;
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        m.save(mContext);
        mProxy.parseSmimeMessage(m.mId);
        mProxy.waitForCompletion();
        return EmailContent.Message.restoreMessageWithId(mContext, m.mId);
    }

    private void assertShown(EmailContent.Message m) throws Exception {
        // Status 1 means the content is shown. The body text and the single CSV attachment must
        // both be stored, and the attachment must be readable through its content URI.
        assertEquals(1, m.mSmimeStatus);
        assertTrue(EmailContent.Body.restoreBodyWithMessageId(mContext, m.mId).mTextContent
                .contains("Quarterly figures attached"));
        EmailContent.Attachment[] atts =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, m.mId);
        assertEquals(1, atts.length);
        assertEquals("figures.csv", atts[0].mFileName);
        try (InputStream in = mContext.getContentResolver().openInputStream(
                Uri.parse(atts[0].mContentUri))) {
            assertEquals("a,b\n1,2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void signedAndEncryptedMessagesAreFetchedDecryptedAndVerified() throws Exception {
        makeCertificate("carol", "carol@example.com");
        write("content.eml", CONTENT);
        // The same headers go on the signed and the encrypted message.
        String[] headers = {"-from", "carol@example.com", "-to", "user@example.com",
                "-subject", "Figures"};
        // Without -nodetach the signature is detached, giving multipart/signed.
        List<String> sign = new ArrayList<>(List.of("smime", "-sign", "-in", "content.eml",
                "-signer", "carol.crt", "-inkey", "carol.key", "-out", "signed.eml"));
        sign.addAll(List.of(headers));
        assertNotNull(openssl(sign.toArray(new String[0])));
        List<String> encrypt = new ArrayList<>(List.of("smime", "-encrypt", "-aes256", "-in",
                "content.eml", "-out", "encrypted.eml"));
        encrypt.addAll(List.of(headers));
        // The recipient certificate goes last, after the options.
        encrypt.add(mUserCert.getPath());
        assertNotNull(openssl(encrypt.toArray(new String[0])));

        // Flag 0x4 sets bit 0x800. mSmimeSignature holds the signer certificate as text that
        // CertificateFactory parses back to carol.crt.
        EmailContent.Message signed = receive(read("signed.eml"), 0x4);
        assertShown(signed);
        assertEquals(0x800, signed.mSmimeFlags & 0x800);
        assertEquals(der(new File(mTmp.getRoot(), "carol.crt")), Base64.getEncoder()
                .encodeToString(CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(signed.mSmimeSignature.getBytes()))
                .getEncoded()));

        // Flag 0x8 sets bit 0x400.
        EmailContent.Message encrypted = receive(read("encrypted.eml"), 0x8);
        assertShown(encrypted);
        assertEquals(0x400, encrypted.mSmimeFlags & 0x400);

        // A changed signed text fails verification; nothing is shown
        EmailContent.Message tampered = receive(read("signed.eml")
                .replace("Quarterly", "Annual"), 0x4);
        // Changing a word after signing makes verification fail: status 7, no 0x800 bit, and no
        // body row.
        assertEquals(7, tampered.mSmimeStatus);
        assertEquals(0, tampered.mSmimeFlags & 0x800);
        assertNull(EmailContent.Body.restoreBodyWithMessageId(mContext, tampered.mId));
    }

    @Test
    public void encryptedOpaqueSignedMessageShowsItsVerifiedContent() throws Exception {
        makeCertificate("carol", "carol@example.com");
        write("content.eml", CONTENT);
        // -nodetach puts the content inside the signature, and that whole signed message is then
        // encrypted.
        assertNotNull(openssl("smime", "-sign", "-nodetach", "-in", "content.eml", "-signer",
                "carol.crt", "-inkey", "carol.key", "-out", "opaque.eml"));
        assertNotNull(openssl("smime", "-encrypt", "-aes256", "-in", "opaque.eml", "-out",
                "encrypted.eml", "-from", "carol@example.com", "-to", "user@example.com",
                "-subject", "Figures", mUserCert.getPath()));

        // Flagged signed or not, the verified content is shown, not the signed blob
        for (int flags : new int[] {0xC, 0x8}) {
            // Both flag values end with 0xC00, the signed bit and the encrypted bit seen above,
            // together with the shown content.
            EmailContent.Message m = receive(read("encrypted.eml"), flags);
            assertShown(m);
            assertEquals(0xC00, m.mSmimeFlags & 0xC00);
        }
    }

    // ---- certificates re-checked after a key store change

    private void keyStoreChanged() {
        // Clearing started services first makes getNextStartedService return the one this
        // broadcast starts.
        shadowOf((Application) mContext).clearStartedServices();
        mContext.sendBroadcast(new Intent(KeyChain.ACTION_KEYCHAIN_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) mContext).getNextStartedService();
        assertEquals(StorageChangedService.class.getName(), started.getComponent().getClassName());
        // The service is created and onHandleIntent is called directly, so the re-check finishes
        // on this thread before the alias is read.
        Robolectric.buildService(StorageChangedService.class, started).create().get()
                .onHandleIntent(started);
    }

    @Test
    public void aliasIsKeptWhileItsCertificateIsThereAndDroppedWhenItIsGone() {
        // The alias survives a change while user is still installed, and becomes empty once user
        // is removed.
        keyStoreChanged();
        assertEquals("user", stored().mCertAlias);
        ShadowKeyChain.remove("user");
        keyStoreChanged();
        assertEquals("", stored().mCertAlias);
    }
}
