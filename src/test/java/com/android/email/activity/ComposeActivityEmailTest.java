/*
 * Drives the compose screen against a local EAS test server with a single configured account, and
 * checks what reaches the server's sent mail. setUp registers the account, syncs its folders and
 * starts the server; each test builds the screen, types into it, picks menu items and then plays
 * the sync manager through runRequestedSync. The shadow content resolver's sync status for the
 * account-manager account links the screen to the test: its request count shows whether a send
 * asked for a sync, and its extras are replayed through the sync adapter. Every test stops the
 * server and resets the error manager afterwards.
 */
package com.android.email.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.EasTestAccount;
import com.android.email.R;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.Utility;
import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.motorola.email.edit.recipients.MotoRecipientEditTextView;
import com.motorola.email.service.RetryOutboxSyncService;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.toolbar.ToolbarView;
import com.motorola.emailcommon.SyncOutboxErrorManager;

import easserver.EasServer;
import easserver.ServerUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Compose against the Exchange stand-in: the screen saves to the Outbox and asks for a sync; the
 * test plays the device's sync manager and hands each requested sync to the app's sync adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityEmailTest {
    private Application mContext;
    private EasServer mServer;
    private ServerUser mUser;
    private Account mAccount;
    /**
     * Account-manager view of the same account. Its name and type are the key under which the
     * shadow content resolver records sync requests and extras.
     */
    private android.accounts.Account mAmAccount;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Resets the error manager before the account is built, so no state is left over from an
        // earlier test in the same process.
        EasTestAccount.resetSingleton(SyncOutboxErrorManager.class);
        mServer = new EasServer().start();
        mUser = mServer.addUser("alice@example.com", "secret");
        mServer.addUser("carol@example.com", "pw");
        mAccount = EasTestAccount.account("eas", "alice@example.com", "secret", mServer.getPort());
        mAccount.setDisplayName("Alice");
        mAccount.setSenderName("Alice");
        AccountSettingsUtils.commitSettings(mContext, mAccount);
        EmailServiceUtils.setupAccountManagerAccount(mContext, mAccount, true, false, false, null);
        // Folders are synced here, before any test looks up the Outbox or Sent mailbox by type.
        EasTestAccount.syncFolders(mContext, mAccount);
        mAmAccount = new android.accounts.Account("alice@example.com", "com.android.exchange");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The error manager is a process singleton: a new one, as in a newly started app.
        EasTestAccount.resetSingleton(SyncOutboxErrorManager.class);
    }

    /**
     * Passes the account row id as the "account" extra, runs the full lifecycle through setup(),
     * then gives the window focus.
     */
    private ComposeActivityEmail compose() {
        Intent intent = new Intent(mContext, ComposeActivityEmail.class)
                .putExtra("account", mAccount.mId);
        return Robolectric.buildActivity(ComposeActivityEmail.class, intent).setup()
                .windowFocusChanged(true).get();
    }

    private static void type(ComposeActivityEmail a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Inflates a fresh menu on every call, so a checked state read from it reflects the screen's
     * state at that moment.
     */
    private static MenuItem item(ComposeActivityEmail a, int id) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static void menu(ComposeActivityEmail a, int id) {
        a.onOptionsItemSelected(item(a, id));
    }

    /**
     * Polls at most 300 times, sleeping 10 ms and draining the main looper each time, which is
     * roughly 3 seconds. Only then does it assert, so a condition that never comes true fails the
     * test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private long outboxId() {
        return Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX);
    }

    /**
     * Returns the first message whose mailboxKey is the Outbox id, or null when the Outbox is
     * empty. Tests use null to mean "sent and removed".
     */
    private EmailContent.Message outboxMessage() {
        Long id = Utility.getFirstRowLong(mContext, EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?", new String[] {"" + outboxId()},
                null, 0);
        return id == null ? null : EmailContent.Message.restoreMessageWithId(mContext, id);
    }

    /**
     * Cumulative count of sync requests made for this account and authority since the test began,
     * not a per-call delta.
     */
    private int syncRequests() {
        return ShadowContentResolver.getStatus(mAmAccount, EmailContent.AUTHORITY).syncRequests;
    }

    /** The device's sync manager: runs the last requested sync through the app's sync adapter. */
    private void runRequestedSync() {
        // Uses the extras of the latest request only. The assertion ensures the sync being
        // replayed targets the Outbox and not some other mailbox.
        Bundle extras = ShadowContentResolver.getStatus(mAmAccount, EmailContent.AUTHORITY)
                .syncExtras;
        assertEquals(outboxId(), extras.getLong(Mailbox.SYNC_EXTRA_MAILBOX_ID));
        EasTestAccount.sync(mContext, mAmAccount, extras);
    }

    /** A sent message: its addresses go into the account's address history. */
    private void sent(String to, String cc) {
        // Saved straight into Sent with a fixed timestamp; its To and Cc addresses are what the
        // recipient field later suggests.
        EmailContent.Message sent = new EmailContent.Message();
        sent.mAccountKey = mAccount.mId;
        sent.mMailboxKey = Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_SENT);
        sent.mTo = to;
        sent.mCc = cc;
        sent.mTimeStamp = 1000;
        sent.save(mContext);
    }

    /**
     * Reads the adapter's current suggestions in display order, as destination addresses.
     */
    private static String[] entries(MotoRecipientEditTextView field) {
        BaseRecipientAdapter adapter = field.getAdapter();
        String[] addresses = new String[adapter.getCount()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = adapter.getItem(i).getDestination();
        }
        return addresses;
    }

    @Test
    public void addressHistorySuggestedOnFocusAndByPrefixAndTypedAddressesBecomeChips()
            throws Exception {
        ShadowSystemProperties.override("ro.carrier", "vzw");
        sent("Bob Brown <bob@example.org>", "bea@example.org");

        ComposeActivityEmail a = compose();
        MotoRecipientEditTextView to = a.findViewById(R.id.to);
        to.requestFocus();
        // On focus the To field offers the most used To addresses first
        await(() -> to.isPopupShowing());
        assertEquals("bob@example.org", entries(to)[0]);

        to.setText("carol@example.com, ");
        to.setSelection(to.length());
        to.getText().append("be");
        await(() -> entries(to).length == 1);
        assertEquals("bea@example.org", entries(to)[0]);
        DrawableRecipientChip[] chips = to.getText().getSpans(0, to.length(),
                DrawableRecipientChip.class);
        assertEquals(1, chips.length);
        assertEquals("carol@example.com", chips[0].getEntry().getDestination());
    }

    @Test
    public void aPickedSuggestionIsAppendedAndTheRestOffered() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "vzw");
        sent("bob@example.org, bea@example.org", null);
        ComposeActivityEmail a = compose();
        MotoRecipientEditTextView to = a.findViewById(R.id.to);
        to.requestFocus();
        await(() -> entries(to).length == 2);

        ListView dropDown = new ListView(a);
        dropDown.setAdapter(to.getAdapter());
        to.onItemClick(dropDown, null, 0, 0);
        assertEquals("bob@example.org", to.getText().getSpans(0, to.length(),
                DrawableRecipientChip.class)[0].getEntry().getDestination());
        await(() -> entries(to).length == 1);
        assertEquals("bea@example.org", entries(to)[0]);
    }

    @Test
    public void sendSavesToTheOutboxAndItsSyncSendsToTheServer() throws Exception {
        ComposeActivityEmail a = compose();
        type(a, R.id.to, "carol@example.com, Dan <dan@elsewhere.org>");
        type(a, R.id.subject, "Lunch");
        ((RichText) a.findViewById(R.id.rich_text)).setText("See you at noon");
        // Importance is set before sending; the server-side MIME must then carry "Importance:
        // high".
        menu(a, R.id.imp_high);
        menu(a, R.id.send);
        assertTrue(a.isFinishing());
        // Exactly one sync request: send saved to the Outbox and asked for one sync, without
        // contacting the server itself.
        assertEquals(1, syncRequests());

        runRequestedSync();
        assertEquals(1, mUser.getSentMail().size());
        String mime = mUser.getSentMail().get(0);
        assertTrue(mime.contains("Subject: Lunch"));
        assertTrue(mime.contains("Importance: high"));
        assertTrue(mime.contains("To: carol@example.com, Dan <dan@elsewhere.org>"));
        // The body starts after the first blank line, so adding 4 skips the "\r\n\r\n" separator.
        // The text is then Base64-decoded as UTF-8, which assumes a single-part message.
        String body = mime.substring(mime.indexOf("\r\n\r\n") + 4).trim();
        assertEquals("See you at noon",
                new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertNull(outboxMessage());
    }

    @Test
    public void newMessageEndsInTheSignature() throws Exception {
        // The signature is saved to the account before the screen is built.
        mAccount.mSignature = "Alice, sales";
        mAccount.save(mContext);
        ComposeActivityEmail a = compose();
        RichText body = a.findViewById(R.id.rich_text);
        // The cursor opens at offset 0, so text inserted there lands ahead of the signature. The
        // expected body is the typed text, a blank line, then the signature.
        assertEquals(0, body.getSelectionStart());
        body.getText().insert(0, "Hi");
        type(a, R.id.to, "carol@example.com");
        menu(a, R.id.send);
        runRequestedSync();
        String mime = mUser.getSentMail().get(0);
        assertEquals("Hi\n\nAlice, sales", new String(Base64.decode(mime.substring(
                mime.indexOf("\r\n\r\n") + 4).trim(), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /** A picked smiley goes with the message as an inline PNG that the HTML names. */
    @Test
    public void smileyIsSentAsAnInlineImageThatTheHtmlNames() throws Exception {
        ShadowSystemProperties.override("ro.carrier", "vzw");
        ComposeActivityEmail a = compose();
        ToolbarView toolbar = a.findViewById(R.id.format_toolbar);
        // The last toolbar child opens the smiley popup; item 0 of its grid is the one picked.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        ((GridView) shadowOf(mContext).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        type(a, R.id.to, "carol@example.com");
        menu(a, R.id.send);
        runRequestedSync();

        // The raw MIME is parsed with an empty Session. The top-level content must be a
        // multipart/related, with part 0 holding the HTML and part 1 the image.
        MimeMultipart parts = (MimeMultipart) new MimeMessage(Session.getInstance(
                new Properties()), new ByteArrayInputStream(mUser.getSentMail().get(0)
                .getBytes(StandardCharsets.UTF_8))).getContent();
        assertTrue(parts.getContentType().startsWith("multipart/related"));
        assertTrue(((String) parts.getBodyPart(0).getContent())
                .contains("<img src=\"cid:ic_list_happy\" alt=\" :-) \"/>"));
        MimeBodyPart image = (MimeBodyPart) parts.getBodyPart(1);
        // The Content-ID carries angle brackets, while the HTML's cid: reference omits them. The
        // image bytes must equal the drawable resource byte for byte.
        assertEquals("<ic_list_happy>", image.getContentID());
        assertEquals(Part.INLINE, image.getDisposition());
        try (InputStream png = mContext.getResources().openRawResource(R.drawable.ic_list_happy)) {
            assertArrayEquals(png.readAllBytes(), image.getInputStream().readAllBytes());
        }
    }

    @Test
    public void noRecipientIsRefusedBeforeSaving() {
        ComposeActivityEmail a = compose();
        type(a, R.id.subject, "Lunch");
        menu(a, R.id.send);
        // A missing recipient is caught before any save: a toast is shown, the screen stays open,
        // the Outbox stays empty and no sync is requested.
        assertEquals(a.getString(R.string.compose_no_recipients), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(outboxMessage());
        assertEquals(0, syncRequests());
    }

    @Test
    public void signAndEncryptStartFromTheAccountDefaults() {
        mAccount.mSmimeFlags = 2; // sign by default
        mAccount.save(mContext);
        ComposeActivityEmail a = compose();
        // The account's default decides the initial sign and encrypt check states.
        assertTrue(item(a, R.id.sign).isChecked());
        assertFalse(item(a, R.id.encrypt).isChecked());
        type(a, R.id.to, "carol@example.com");
        menu(a, R.id.encrypt);
        menu(a, R.id.send);
        // After encrypt is also toggled on, the saved Outbox message must carry exactly both bits,
        // 4 | 8 = 12.
        assertEquals(4 | 8, outboxMessage().mSmimeFlags);
    }

    @Test
    public void aFailedSendIsRetriedByTheAlarmsService() throws Exception {
        ComposeActivityEmail a = compose();
        type(a, R.id.to, "carol@example.com");
        type(a, R.id.subject, "Later");
        menu(a, R.id.send);
        // The port is kept so the server can come back where the account expects it. Stopping the
        // server makes the replayed sync fail.
        int port = mServer.getPort();
        mServer.stop();
        runRequestedSync();
        // The failure is stamped on the Outbox message, and an alarm is scheduled whose intent
        // must resolve to the retry service.
        assertTrue(outboxMessage().mRetryErrorTimestamp > 0);
        Intent retry = shadowOf(shadowOf(mContext.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RetryOutboxSyncService.class.getName(), mContext.getPackageManager()
                .resolveService(retry, 0).serviceInfo.name);

        mServer.start(port);
        // Starting the retry service with the alarm's saved intent should raise a second sync
        // request; the count includes the first one. Replaying that request then delivers the
        // message once and empties the Outbox.
        Robolectric.buildService(RetryOutboxSyncService.class, retry).create()
                .startCommand(0, 1);
        await(() -> syncRequests() == 2);
        runRequestedSync();
        assertEquals(1, mUser.getSentMail().size());
        assertNull(outboxMessage());
    }
}
