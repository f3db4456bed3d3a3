/*
 * Drives the conversation view under Robolectric against a local EasServer account, and in one
 * test against a GreenMail IMAP server. setUp installs a PKCS#12 key in the shadow KeyChain, makes
 * AsyncTask work run inline, starts the server and saves an account with its synced folders. A
 * test stores a message with put, which puts the MIME on the server and writes the local row, then
 * opens it with open and checks the rendered row, menus, dialogs and started intents. Background
 * service work is awaited by polling the provider in await while idling the main looper. Signed
 * and encrypted messages are produced by the openssl command line in a temporary folder.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.EasTestAccount;
import com.android.email.R;
import com.android.email.activity.ComposeActivityEmail;
import com.android.email2.ui.MailActivityEmail;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.motorola.email.activity.smime.EncryptionCertificateDialog;
import com.motorola.email.activity.smime.EncryptionMessageDialog;
import com.motorola.email.activity.smime.SignatureCertificateDialog;
import com.motorola.email.activity.smime.SignatureMessageDialog;
import com.motorola.email.activity.smime.UnavailableRecipientsCertificatesDialog;
import com.motorola.email.view.richtext.edit.RichText;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import easserver.EasServer;
import easserver.ServerUser;
import keychain.ShadowKeyChain;

import jakarta.mail.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The conversation view (ConversationViewActivity) as the mailbox opens it, against the
 * Exchange stand-in (and GreenMail for IMAP): headers, bodies, S/MIME parse and dialogs,
 * attachments, importance, forwarding, "load more" and the S/MIME send-error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {
    /**
     * A two-part multipart/mixed body: a plain-text part whose text the tests read back as the
     * shown body, and a base64 CSV part named figures.csv, whose encoded form the forward test
     * looks for in the sent MIME.
     */
    private static final String CONTENT = "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nQuarterly figures attached.\r\n"
            + "--b\r\nContent-Type: text/csv; name=\"figures.csv\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nYSxiCjEsMgo=\r\n--b--\r\n";

    /**
     * Working directory for openssl's inputs and outputs; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Context mContext;
    private EasServer mServer;
    private ServerUser mUser;
    private Account mAccount;
    private Mailbox mInbox;
    /**
     * Numbers the subjects put gives; JUnit makes a new instance per test, so the first put of
     * each test yields "Figures 1", which the forward test's subject assertions rely on.
     */
    private int mCount;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The keychain.p12 system property names the key file; the encryption test encrypts to
        // user.crt, which lies in the same directory, so this installed key is the one that can
        // open it.
        ShadowKeyChain.installPkcs12(new File(System.getProperty("keychain.p12")),
                "password".toCharArray());
        // Runs AsyncTask work on the calling thread, so its results are in place by the time the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new EasServer().start();
        mUser = mServer.addUser("user@example.com", "secret");
        mAccount = EasTestAccount.account("eas", "user@example.com", "secret", mServer.getPort());
        mAccount.mDisplayName = "user@example.com";
        // The certificate alias and the display name are saved along with the account for the
        // S/MIME and sync code to read.
        mAccount.mCertAlias = "user";
        mAccount.save(mContext);
        // Fetches the folder list from the server so the Inbox, and later the Outbox, exist as
        // local rows for the lookups by type.
        EasTestAccount.syncFolders(mContext, mAccount);
        mInbox = Mailbox.restoreMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX);
        EasTestAccount.bindExchangeService(mContext, true);
    }

    @After
    public void tearDown() {
        // Stops the server after each test so one test's server state does not carry into the
        // next.
        mServer.stop();
    }

    /** The MIME on the stand-in's Inbox and its row as the sync leaves it, as adjusted. */
    private EmailContent.Message put(String mime, Consumer<EmailContent.Message> adjust) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = mAccount.mId;
        m.mMailboxKey = mInbox.mId;
        // addMessage returns the server id of the stored MIME; saving it on the row lets work that
        // goes back to the server (load more, the S/MIME parse) find this message.
        m.mServerId = mUser.addMessage(mInbox.mServerId, mime, false);
        m.mFrom = "carol@example.com";
        // Pre-increment, so the count starts at 1.
        m.mSubject = "Figures " + ++mCount;
        m.mTimeStamp = 1000;
        // Complete by default; the partial-load test overrides this in adjust.
        m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        // adjust runs after the defaults and before the save, so it can override any of them,
        // including the mailbox.
        adjust.accept(m);
        m.save(mContext);
        // Re-read from the provider so the returned object carries what was stored, including
        // mConversationKey, from which open builds its URI.
        return EmailContent.Message.restoreMessageWithId(mContext, m.mId);
    }

    private ConversationViewActivity open(EmailContent.Message m) {
        // Opens the conversation by the uiconvmessage URI built from the message's conversation
        // key, with the account id as extra.
        ConversationViewActivity a = Robolectric.buildActivity(ConversationViewActivity.class,
                new Intent().setData(Uri.parse(EmailContent.CONTENT_URI + "/uiconvmessage/"
                        + m.mConversationKey))
                        .putExtra(ConversationViewActivity.EXTRA_ACCOUNT_ID, mAccount.mId))
                .setup().get();
        // Lets work posted to the main thread during setup finish before the caller inspects
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The shown view of the conversation's message at position. */
    private static View row(ConversationViewActivity a, int position) {
        ListView list = a.findViewById(R.id.conversation_messages);
        // The ListView creates child views only after measure and layout; the 10000-pixel height
        // leaves room for every message, and since the list starts at the top,
        // getChildAt(position) is the message at that position.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the service's work on the message to end (its status or load state set). */
    private EmailContent.Message await(long id, java.util.function.Predicate<EmailContent.Message>
            done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, reading a fresh row each
        // time; throws AssertionError if done never holds.
        for (int i = 0; i < 200; i++) {
            EmailContent.Message m = EmailContent.Message.restoreMessageWithId(mContext, id);
            if (done.test(m)) {
                // Once the predicate holds, a further 100 ms and a looper idle let the view take
                // up the change before the caller reads it.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                return m;
            }
            // Idling each round lets callbacks the service posts to the main thread run while
            // waiting.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("not done");
    }

    private DialogFragment tapSmimeIcon(ConversationViewActivity a) {
        // executePendingTransactions commits the dialog's show so findFragmentByTag can see it;
        // the result is null if no dialog with that tag was shown.
        row(a, 0).findViewById(R.id.encrypt_sign).performClick();
        a.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag("SmimeDetailsDialog");
    }

    private static String dialogText(DialogFragment f) {
        return ((TextView) f.getDialog().findViewById(R.id.smime_details)).getText().toString();
    }

    private void openssl(String... args) throws Exception {
        // Runs in the temp folder with stderr merged into stdout; the output is read fully before
        // waitFor so a full pipe cannot stall the process, and a non-zero exit fails the test.
        Process p = new ProcessBuilder(List.of(args)).directory(mTmp.getRoot())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void rowOfTheMailboxOpensItsConversationWithHeaderAndBody() {
        // The MIME on the server and the local row differ ("See you." against "See you at noon."),
        // so the body assertion shows that the view renders the local row.
        put("Subject: Lunch\r\n\r\nSee you.\r\n", m -> {
            m.mSubject = "Lunch";
            m.mFrom = "Bob <bob@example.org>";
            m.mText = "See you at noon.";
        });
        MailActivityEmail mailbox = Robolectric.buildActivity(MailActivityEmail.class,
                new Intent().putExtra(MailActivityEmail.EXTRA_ACCOUNT_ID, mAccount.mId))
                .setup().get();
        ListView list = mailbox.findViewById(R.id.conversation_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // The click only records the started intent, so the conversation view is built by hand
        // from that intent.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(mailbox).getNextStartedActivity();
        assertEquals(ConversationViewActivity.class.getName(), next.getComponent().getClassName());

        ConversationViewActivity a = Robolectric.buildActivity(ConversationViewActivity.class,
                next).setup().get();
        View row = row(a, 0);
        // Only the display name of "Bob <address>" is expected as the sender.
        assertEquals("Bob", text(row, R.id.sender));
        assertEquals("Lunch", text(row, R.id.subject));
        assertEquals("See you at noon.", text(row, R.id.body));
        // Neither S/MIME nor attachments: no icon, no button, no "load more"
        assertEquals(View.GONE, row.findViewById(R.id.smime).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.goto_attachments).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.importance).getVisibility());
        // A tap on the header closes the message
        row.findViewById(R.id.message_header).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.body).getVisibility());
    }

    @Test
    public void importanceMenuShowsAndChangesTheMessagesImportance() {
        // A stored importance of 2 is expected to show the header icon and check the high item;
        // choosing low stores 0 and swaps the icon.
        EmailContent.Message m = put("Subject: x\r\n\r\nx\r\n", msg -> msg.mImportance = 2);
        ConversationViewActivity a = open(m);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.importance).getVisibility());
        assertTrue(menu(a).findItem(R.id.imp_high).isChecked());

        shadowOf(a).clickMenuItem(R.id.imp_low);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, EmailContent.Message.restoreMessageWithId(mContext, m.mId).mImportance);
        assertTrue(menu(a).findItem(R.id.imp_low).isChecked());
        assertEquals(R.drawable.ic_ab_importance_low, shadowOf(((android.widget.ImageView)
                row(a, 0).findViewById(R.id.importance)).getDrawable()).getCreatedFromResId());
    }

    private static android.view.Menu menu(ConversationViewActivity a) {
        // A fresh menu filled by onCreateOptionsMenu and then onPrepareOptionsMenu, so its checked
        // items reflect the importance at the time of the call.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void signedAndEncryptedMessagesAreParsedWhenOpenedAndShowTheirDetails()
            throws Exception {
        // content.eml holds CONTENT and is the input for both the signed and the encrypted
        // message.
        Files.writeString(new File(mTmp.getRoot(), "content.eml").toPath(), CONTENT);
        // A self-signed certificate whose CN the signature dialog is expected to show.
        openssl("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                "-keyout", "carol.key", "-out", "carol.crt", "-subj", "/CN=Carol Signer");
        // openssl smime -sign signs detached by default, so signed.eml is a multipart/signed
        // message with CONTENT as its first part.
        openssl("openssl", "smime", "-sign", "-in", "content.eml", "-signer", "carol.crt",
                "-inkey", "carol.key", "-out", "signed.eml", "-subject", "Figures");
        // Encrypts with AES-256 to user.crt, found next to keychain.p12, so decryption needs the
        // key installed in setUp.
        openssl("openssl", "smime", "-encrypt", "-aes256", "-in", "content.eml", "-out",
                "encrypted.eml", "-subject", "Figures", new File(new File(
                System.getProperty("keychain.p12")).getParentFile(), "user.crt").getPath());

        EmailContent.Message signed = put(Files.readString(
                new File(mTmp.getRoot(), "signed.eml").toPath()), m -> m.mSmimeFlags = 4);
        ConversationViewActivity a = open(signed);
        // Opening triggers the S/MIME parse; the wait ends once mSmimeStatus is no longer 0.
        await(signed.mId, m -> m.mSmimeStatus != 0);
        View row = row(a, 0);
        // The text part from inside the signed MIME is shown as the body; trim drops surrounding
        // line breaks.
        assertEquals("Quarterly figures attached.", text(row, R.id.body).trim());
        // The CSV part inside the signed MIME is expected to make the attachments button visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.goto_attachments).getVisibility());
        assertEquals(R.drawable.ic_signature_light, shadowOf(((android.widget.ImageButton)
                row.findViewById(R.id.encrypt_sign)).getDrawable()).getCreatedFromResId());
        DialogFragment dialog = tapSmimeIcon(a);
        assertTrue(dialog instanceof SignatureCertificateDialog);
        // The dialog text doubles as the assertion message, so a failure shows what was displayed.
        assertTrue(dialogText(dialog), dialogText(dialog).contains("Carol Signer"));

        EmailContent.Message encrypted = put(Files.readString(
                new File(mTmp.getRoot(), "encrypted.eml").toPath()), m -> m.mSmimeFlags = 8);
        a = open(encrypted);
        await(encrypted.mId, m -> m.mSmimeStatus != 0);
        assertEquals("Quarterly figures attached.", text(row(a, 0), R.id.body).trim());
        dialog = tapSmimeIcon(a);
        assertTrue(dialog instanceof EncryptionCertificateDialog);
        assertTrue(dialogText(dialog), dialogText(dialog).contains("Test User"));
    }

    @Test
    public void failedParsesOpenTheFailureDialogs() {
        // Fetched but never decrypted (5: the fetch failed): the decryption failure, not success
        ConversationViewActivity a = open(put("x", m -> {
            m.mSmimeFlags = 8;
            m.mSmimeStatus = 5;
        }));
        // The MIME "x" cannot be parsed; the stored flags and status alone are expected to pick
        // the error icon and the dialog class.
        assertEquals(R.drawable.ic_encryption_error_light, shadowOf(((android.widget.ImageButton)
                row(a, 0).findViewById(R.id.encrypt_sign)).getDrawable()).getCreatedFromResId());
        assertTrue(tapSmimeIcon(a) instanceof EncryptionMessageDialog);
        // A signature not verified (8: the MIME could not be read): the signature failure
        a = open(put("x", m -> {
            m.mSmimeFlags = 4;
            m.mSmimeStatus = 8;
        }));
        DialogFragment dialog = tapSmimeIcon(a);
        assertTrue(dialog instanceof SignatureMessageDialog);
    }

    private void attach(EmailContent.Message m, String name, String type, String data)
            throws Exception {
        // The row is saved first because the attachment URI is built from account id and row id;
        // the data is then written through the content resolver to that URI, and the row is saved
        // again with size, URI and mUiState 3.
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.mMessageKey = m.mId;
        att.mAccountKey = mAccount.mId;
        att.mFileName = name;
        att.mMimeType = type;
        att.save(mContext);
        Uri uri = AttachmentUtilities.getAttachmentUri(mAccount.mId, att.mId);
        try (OutputStream out = mContext.getContentResolver().openOutputStream(uri)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        // length() counts chars, which equals the UTF-8 byte count only for ASCII data, as every
        // caller here passes.
        att.mSize = data.length();
        att.mContentUri = uri.toString();
        att.mUiState = 3;
        att.save(mContext);
    }

    @Test
    public void attachmentsButtonListsTheAttachmentsWhichOpen() throws Exception {
        EmailContent.Message m = put("x", msg -> msg.mFlagAttachment = true);
        attach(m, "trip.pdf", "application/pdf", "%PDF");
        attach(m, "notes.txt", "text/plain", "notes");
        ConversationViewActivity a = open(m);
        // The attachments link is expected to show a dialog fragment tagged "attachview".
        row(a, 0).findViewById(R.id.attachment_link).performClick();
        a.getFragmentManager().executePendingTransactions();
        DialogFragment dialog =
                (DialogFragment) a.getFragmentManager().findFragmentByTag("attachview");
        ViewGroup footer = dialog.getDialog().findViewById(R.id.attachments);
        // The footer's first child holds one row per attachment in save order, so trip.pdf comes
        // first; its second child must stay hidden.
        ViewGroup rows = (ViewGroup) footer.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("trip.pdf"));
        assertEquals(View.GONE, footer.getChildAt(1).getVisibility());

        // Tapping notes.txt should start ACTION_VIEW with its MIME type and a URI that reads back
        // the bytes attach wrote.
        rows.getChildAt(1).performClick();
        Intent view = shadowOf((Application) mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        try (java.io.InputStream in = mContext.getContentResolver().openInputStream(
                view.getData())) {
            assertEquals("notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void meetingRequestOnExchangeIsNotForwarded() throws Exception {
        // An incoming meeting invite on this account is refused with a toast, and no compose
        // screen starts.
        ConversationViewActivity a = open(put("x",
                m -> m.mFlags = EmailContent.Message.FLAG_INCOMING_MEETING_INVITE));
        shadowOf(a).clickMenuItem(R.id.forward);
        assertEquals(mContext.getString(R.string.message_view_forward_refused),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // An invite attached without the flag is one too
        EmailContent.Message attached = put("x", m -> m.mFlagAttachment = true);
        attach(attached, "invite.ics", "text/calendar", "BEGIN:VCALENDAR");
        a = open(attached);
        shadowOf(a).clickMenuItem(R.id.forward);
        assertNull(shadowOf(a).getNextStartedActivity());

        // An ordinary message forwards into the compose activity.
        a = open(put("x", m -> { }));
        shadowOf(a).clickMenuItem(R.id.forward);
        assertEquals(ComposeActivityEmail.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forwardQuotesTheMessageAndSendsItsAttachment() throws Exception {
        // The local text and the attachment row are set to match CONTENT, so the forward can quote
        // the text and carry the attachment.
        EmailContent.Message m = put(CONTENT, msg -> {
            msg.mText = "Quarterly figures attached.";
            msg.mFlagAttachment = true;
        });
        attach(m, "figures.csv", "text/csv", "a,b\n1,2\n");
        ConversationViewActivity a = open(m);
        shadowOf(a).clickMenuItem(R.id.forward);
        ComposeActivityEmail compose = Robolectric.buildActivity(ComposeActivityEmail.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("Fwd: Figures 1", text(compose.getWindow().getDecorView(), R.id.subject));
        String body = ((RichText) compose.findViewById(R.id.rich_text)).getPlainText();
        // The quoted block starts after two blank lines with the forward separator and the sender,
        // and ends with the subject, a blank line and the text.
        assertTrue(body, body.startsWith("\n\n---------- Forwarded message ----------\n"
                + "From: carol@example.com\n"));
        assertTrue(body, body.endsWith("Subject: Figures 1\n\nQuarterly figures attached."));

        ((TextView) compose.findViewById(R.id.to)).setText("dan@elsewhere.org");
        shadowOf(compose).clickMenuItem(R.id.send);
        // Send only queues the message locally; syncOutbox pushes it to the server, whose sent
        // list then holds the MIME.
        EasTestAccount.syncOutbox(mContext, mAccount);
        String mime = mUser.getSentMail().get(0);
        assertTrue(mime.contains("Subject: Fwd: Figures 1"));
        // The attachment must appear base64-encoded directly after its filename parameter and the
        // blank line that ends its headers.
        assertTrue(mime.contains("filename=\"figures.csv\"\r\n\r\nYSxiCjEsMgo="));
    }

    @Test
    public void partlyLoadedExchangeMessageLoadsWholeFromTheServer() throws Exception {
        // The server holds the whole HTML while the local row holds only its start and is marked
        // partial, so the footer's load-more control shows.
        EmailContent.Message m = put("Subject: Report\r\nContent-Type: text/html\r\n\r\n"
                + "<p>The first part and the rest of the report</p>\r\n", msg -> {
                    msg.mHtml = "<p>The first part";
                    msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
                });
        ConversationViewActivity a = open(m);
        // The footer's second child is the load-more control.
        View loadMore = ((ViewGroup) row(a, 0).findViewById(R.id.footer)).getChildAt(1);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        await(m.mId, msg -> msg.mFlagLoaded == EmailContent.Message.FLAG_LOADED_COMPLETE);
        // The body shown after the load is the text of the whole HTML from the server.
        assertEquals("The first part and the rest of the report",
                text(row(a, 0), R.id.body).trim());
        assertEquals(View.GONE, ((ViewGroup) row(a, 0).findViewById(R.id.footer)).getChildAt(1)
                .getVisibility());
    }

    @Test
    public void partlyLoadedImapMessageLoadsThroughItsPlaceholderAndAttachmentsDownload()
            throws Exception {
        // GreenMail on a free local port; the message stored in its Inbox is CONTENT with From,
        // Subject and MIME-Version headers in front.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        greenMail.start();
        try {
            MailFolder inbox = greenMail.getManagers().getImapHostManager().getInbox(
                    greenMail.setUser("me@example.com", "me", "secret"));
            inbox.store(new jakarta.mail.internet.MimeMessage(Session.getInstance(
                    new Properties()), new ByteArrayInputStream(("From: a@example.com\r\n"
                    + "Subject: long\r\nMIME-Version: 1.0\r\n" + CONTENT)
                    .getBytes(StandardCharsets.ISO_8859_1))));
            // The IMAP account is set up by hand: receive host auth pointing at GreenMail, then an
            // Inbox row whose server id INBOX names the IMAP folder.
            Account imap = new Account();
            imap.mEmailAddress = "me@example.com";
            HostAuth recv = imap.getOrCreateHostAuthRecv(mContext);
            recv.setConnection("imap", "127.0.0.1", greenMail.getImap().getPort(), 0);
            recv.setLogin("me", "secret");
            imap.save(mContext);
            Mailbox box = new Mailbox();
            box.mAccountKey = imap.mId;
            box.mServerId = "INBOX";
            box.mType = Mailbox.TYPE_INBOX;
            box.save(mContext);
            EmailContent.Message m = new EmailContent.Message();
            m.mAccountKey = imap.mId;
            m.mMailboxKey = box.mId;
            // The message's IMAP UID becomes its server id, by which the full load fetches it.
            m.mServerId = Long.toString(inbox.getMessageUids()[0]);
            m.mSubject = "long";
            m.mText = "Quarterly";
            m.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
            m.mFlagAttachment = true;
            m.save(mContext);
            // A placeholder attachment row with no name, beside a CSV row pointing at MIME part 2
            // in base64; after the full load only one attachment row is expected to remain.
            EmailContent.Attachment placeholder = new EmailContent.Attachment();
            placeholder.mMessageKey = m.mId;
            placeholder.mAccountKey = imap.mId;
            placeholder.mUiState = 2;
            placeholder.save(mContext);
            EmailContent.Attachment csv = new EmailContent.Attachment();
            csv.mMessageKey = m.mId;
            csv.mAccountKey = imap.mId;
            csv.mFileName = "figures.csv";
            csv.mLocation = "2";
            csv.mEncoding = "base64";
            csv.mUiState = 2;
            csv.save(mContext);
            m = EmailContent.Message.restoreMessageWithId(mContext, m.mId);
            ConversationViewActivity a = Robolectric.buildActivity(
                    ConversationViewActivity.class, new Intent().setData(Uri.parse(
                    EmailContent.CONTENT_URI + "/uiconvmessage/" + m.mConversationKey))
                    .putExtra(ConversationViewActivity.EXTRA_ACCOUNT_ID, imap.mId))
                    .setup().get();

            ViewGroup footer = row(a, 0).findViewById(R.id.footer);
            // The footer's second child is the load-more control, as in the Exchange test.
            footer.getChildAt(1).performClick();
            await(m.mId, msg -> msg.mFlagLoaded == EmailContent.Message.FLAG_LOADED_COMPLETE);
            assertEquals("Quarterly figures attached.", text(row(a, 0), R.id.body).trim());
            assertEquals(1, EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext,
                    m.mId).length);

            footer = row(a, 0).findViewById(R.id.footer);
            ((ViewGroup) footer.getChildAt(0)).getChildAt(0).performClick();
            for (int i = 0; i < 100 && EmailContent.Attachment.restoreAttachmentsWithMessageId(
                    mContext, m.mId)[0].mUiState != 3; i++) {
                Thread.sleep(50);
            }
            EmailContent.Attachment saved =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, m.mId)[0];
            assertEquals(3, saved.mUiState);
            // The downloaded file is read through the path of its content URI.
            assertEquals("a,b\n1,2\n", Files.readString(
                    new File(Uri.parse(saved.mContentUri).getPath()).toPath()));
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void outboxMessageWithSmimeSendErrorShowsItsDialogAndActsOnTheAnswer() {
        // The message is stored in the Outbox, where a send error recorded in its flags is
        // expected to raise a dialog.
        long outbox = Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_OUTBOX);
        EmailContent.Message m = put("x", msg -> {
            msg.mMailboxKey = outbox;
            msg.mSmimeFlags = 0x8 | 0x1000 | 0x2000;
            msg.mInvalidRecip = "bob@example.org, dan@example.org";
            msg.mMotorolaFlags = 2;
        });
        ConversationViewActivity a = open(m);
        // The dialog appears on open without a tap; the comma-separated invalid recipients are
        // listed with a line break after each comma and space.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_emails))
                .getText().toString().contains("bob@example.org, \ndan@example.org"));
        UnavailableRecipientsCertificatesDialog dialog = null;
        // Keeps the last fragment, cast to the expected dialog class; a fragment of another class
        // would throw ClassCastException.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            dialog = (UnavailableRecipientsCertificatesDialog) f;
        }
        ((android.app.AlertDialog) dialog.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EmailContent.Message after = EmailContent.Message.restoreMessageWithId(mContext, m.mId);
        // The mask 0xf008 covers bit 0x8 and bits 0x1000 to 0x8000; the positive answer must clear
        // them, clear mMotorolaFlags and request one sync for the Exchange account of this
        // address.
        assertEquals(0, after.mSmimeFlags & 0xf008);
        assertEquals(0, after.mMotorolaFlags);
        assertEquals(1, ShadowContentResolver.getStatus(new android.accounts.Account(
                "user@example.com", "com.android.exchange"), EmailContent.AUTHORITY)
                .syncRequests);

        // An expired certificate: OK opens the account's S/MIME settings
        a = open(put("x", msg -> {
            // This time the stored flags are expected to raise the expired-certificate dialog,
            // which comes up on open like the first.
            msg.mMailboxKey = outbox;
            msg.mSmimeFlags = 0x4 | 0x1000 | 0x4000;
        }));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings are opened as an edit intent that names the S/MIME settings fragment and
        // carries the account id.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, settings.getAction());
        assertEquals("com.motorola.email.setup.SMIMESettingsFragment",
                settings.getStringExtra(":android:show_fragment"));
        assertEquals(mAccount.mId, settings.getLongExtra("SMIMESettingsFragment.account_id", 0));
    }
}
