/*
 * Runs the IMAP store and ImapAttachmentLoader against an in-process GreenMail server on a
 * loopback port picked at start. setUp starts the server with one user, then saves a local Account
 * whose receive HostAuth points at that port, plus an INBOX Mailbox for it. Each load test
 * delivers a raw MIME message to the server inbox, saves a local Message that carries the server
 * uid, and saves an Attachment row. It then calls loadAttachment and checks the statuses gathered
 * by mCallback, together with the rows and files left behind. tearDown stops the server, so each
 * test gets a fresh one.
 */
package com.android.email.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/** IMAP jobs against GreenMail on loopback: setup, attachment download, "load more". */
@RunWith(RobolectricTestRunner.class)
public class ImapAttachmentLoaderTest {
    private GreenMail mGreenMail;
    private MailFolder mInbox;
    private Context mContext;
    private Account mAccount;
    private long mMailbox;
    /**
     * Every loadAttachmentStatus call appends {status, progress} in call order. Tests read the
     * last entries, so the list is cleared before each load when one test runs several.
     */
    private final List<int[]> mStatuses = new ArrayList<int[]>();
    private final IEmailServiceCallback mCallback = new IEmailServiceCallback() {
        @Override
        public void loadAttachmentStatus(long messageId, long attachmentId, int status,
                int progress) {
            mStatuses.add(new int[] {status, progress});
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 with dynamicPort lets the server choose a free port. account() reads that port
        // back from getImap().getPort(), so it only works after start().
        mGreenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
        mGreenMail.start();
        GreenMailUser user = mGreenMail.setUser("me@example.com", "me", "secret");
        mInbox = mGreenMail.getManagers().getImapHostManager().getInbox(user);
        mContext = RuntimeEnvironment.getApplication();
        // The password "secret" matches the one given to setUser. The Account is saved before the
        // Mailbox so that mAccount.mId exists for the mailbox's accountKey.
        mAccount = account("secret");
        mAccount.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = mAccount.mId;
        // The server id matches the name of the server folder that deliver() stores messages into.
        inbox.mServerId = "INBOX";
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        mMailbox = inbox.mId;
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    /**
     * Builds an unsaved account aimed at the running server. The password is a parameter so the
     * setup test can make a second account with a wrong one.
     */
    private Account account(String password) {
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        HostAuth recv = account.getOrCreateHostAuthRecv(mContext);
        recv.setConnection("imap", "127.0.0.1", mGreenMail.getImap().getPort(), 0);
        recv.setLogin("me", password);
        return account;
    }

    /** Puts the raw message into the server's inbox and returns its uid. */
    private String deliver(String raw) throws Exception {
        // ISO-8859-1 turns each char of the raw text into exactly one byte, so the server receives
        // the string's characters unchanged.
        mInbox.store(new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
        // The newly stored message is taken to be the last entry in the uid list.
        long[] uids = mInbox.getMessageUids();
        return Long.toString(uids[uids.length - 1]);
    }

    /**
     * The partial-load flag is the starting state; the load-more test expects it to end as
     * FLAG_LOADED_COMPLETE.
     */
    private EmailContent.Message localMessage(String uid) {
        EmailContent.Message msg = new EmailContent.Message();
        msg.mAccountKey = mAccount.mId;
        msg.mMailboxKey = mMailbox;
        msg.mServerId = uid;
        msg.mSubject = "s";
        msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
        msg.save(mContext);
        return msg;
    }

    /**
     * location names the MIME part to fetch: "2" and "3" below are the second and third parts of
     * the multipart/mixed message. A null location and encoding make the row a body placeholder.
     */
    private EmailContent.Attachment attachment(long messageKey, String location, String encoding,
            int uiState) {
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.mMessageKey = messageKey;
        att.mAccountKey = mAccount.mId;
        att.mLocation = location;
        att.mEncoding = encoding;
        att.mUiState = uiState;
        att.save(mContext);
        return att;
    }

    /**
     * Returns null once the row has been deleted, which the load-more and not-found tests check.
     */
    private EmailContent.Attachment reload(EmailContent.Attachment att) {
        return EmailContent.restoreContentWithId(mContext, EmailContent.Attachment.class,
                EmailContent.Attachment.CONTENT_URI, null, att.mId);
    }

    @Test
    public void setupLogsInAndRefusesAWrongPassword() throws MessagingException {
        // checkSettings reports its outcome as an int under "validate_result_code". A good login
        // gives NO_ERROR, and the same server with a wrong password gives AUTHENTICATION_FAILED.
        assertEquals(MessagingException.NO_ERROR,
                Store.getInstance(mAccount, mContext).checkSettings().getInt("validate_result_code"));
        assertEquals(MessagingException.AUTHENTICATION_FAILED,
                Store.getInstance(account("wrong"), mContext).checkSettings()
                        .getInt("validate_result_code"));
    }

    @Test
    public void base64AndQuotedPrintableAttachmentsStreamToTheirFiles() throws Exception {
        // A fixed seed (7) makes the 40000 random bytes the same on every run, so a mismatch can
        // be reproduced.
        byte[] binary = new byte[40000];
        new Random(7).nextBytes(binary);
        StringBuilder text = new StringBuilder();
        // Each of the 800 lines holds non-ASCII letters, '=' and '%', so the quoted-printable form
        // must escape both the UTF-8 bytes and '='. trim() then drops the final CRLF.
        for (int i = 0; i < 800; i++) {
            text.append("Grüße = 100% über alles, line ").append(i).append("\r\n");
        }
        byte[] textBytes = text.toString().trim().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream qp = new ByteArrayOutputStream();
        // Closing the encoder flushes it, so qp holds the whole encoded text before it is read.
        try (OutputStream out = MimeUtility.encode(qp, "quoted-printable")) {
            out.write(textBytes);
        }
        String uid = deliver("From: a@example.com\r\nTo: me@example.com\r\nSubject: files\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nSee attached.\r\n"
                + "--b1\r\nContent-Type: application/octet-stream; name=\"data.bin\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(binary) + "\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=utf-8; name=\"notes.txt\"\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
                + qp.toString("US-ASCII") + "\r\n--b1--\r\n");
        EmailContent.Message msg = localMessage(uid);
        // Both rows get uiState 2 and differ only in part and encoding, so each must be decoded
        // from its own transfer encoding.
        EmailContent.Attachment[] atts = {attachment(msg.mId, "2", "base64", 2),
                attachment(msg.mId, "3", "quoted-printable", 2)};
        byte[][] expected = {binary, textBytes};
        for (int i = 0; i < atts.length; i++) {
            mStatuses.clear();
            ImapAttachmentLoader.loadAttachment(mContext, atts[i].mId, mCallback);
            // The last callback must be success, and the one before it must be in-progress at 100,
            // so a full progress report comes before success.
            int[] last = mStatuses.get(mStatuses.size() - 1);
            assertEquals(ImapAttachmentLoader.STATUS_SUCCESS, last[0]);
            int[] lastProgress = mStatuses.get(mStatuses.size() - 2);
            assertEquals(ImapAttachmentLoader.STATUS_IN_PROGRESS, lastProgress[0]);
            assertEquals(100, lastProgress[1]);
            EmailContent.Attachment saved = reload(atts[i]);
            // After a successful load the row's uiState becomes 3, and its content URI points to a
            // file whose bytes match the original, not the encoded, data.
            assertEquals(3, saved.mUiState);
            assertArrayEquals(expected[i],
                    FileUtils.readFileToByteArray(new File(Uri.parse(saved.mContentUri).getPath())));
        }
    }

    @Test
    public void loadMoreFillsTheBodyAndDropsThePlaceholder() throws Exception {
        // The body sits in a multipart/alternative inside multipart/mixed, holding
        // quoted-printable plain text and HTML. It is followed by a text part marked as an
        // attachment, which must not end up in the body.
        String uid = deliver("From: a@example.com\r\nTo: me@example.com\r\nSubject: long\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: multipart/alternative; boundary=\"b2\"\r\n\r\n"
                + "--b2\r\nContent-Type: text/plain; charset=utf-8\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "Gr=C3=BC=C3=9Fe aus\r\n  Berlin, the whole text.\r\n"
                + "--b2\r\nContent-Type: text/html; charset=utf-8\r\n\r\n"
                + "<p>Gr&uuml;&szlig;e aus Berlin</p>\r\n--b2--\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"skip.txt\"\r\n"
                + "Content-Disposition: attachment\r\n\r\nnot body text\r\n--b1--\r\n");
        EmailContent.Message msg = localMessage(uid);
        // A placeholder row (null location and encoding, uiState 2) asks the loader to fetch the
        // full body instead of a part.
        EmailContent.Attachment placeholder = attachment(msg.mId, null, null, 2);

        ImapAttachmentLoader.loadAttachment(mContext, placeholder.mId, mCallback);

        // The last status reported for the body load is expected to be 0.
        assertEquals(0, mStatuses.get(mStatuses.size() - 1)[0]);
        EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(mContext, msg.mId);
        // Quoted-printable "=C3=BC=C3=9F" decodes as UTF-8 to "üß". The text keeps its CRLF and
        // two leading spaces, while the snippet in the next checks turns "aus\r\n  Berlin" into
        // "aus Berlin".
        assertEquals("Grüße aus\r\n  Berlin, the whole text.", body.mTextContent);
        assertEquals("<p>Gr&uuml;&szlig;e aus Berlin</p>", body.mHtmlContent);
        EmailContent.Message loaded = EmailContent.Message.restoreMessageWithId(mContext, msg.mId);
        assertEquals("Grüße aus Berlin, the whole text.", loaded.mSnippet);
        assertEquals(EmailContent.Message.FLAG_LOADED_COMPLETE, loaded.mFlagLoaded);
        // Once the body is stored, the placeholder row is removed.
        assertNull(reload(placeholder));
    }

    @Test
    public void missingMessageOrUnrequestedPlaceholderIsReported() throws Exception {
        String uid = deliver("From: a@example.com\r\nSubject: gone\r\n\r\nbody\r\n");
        EmailContent.Message msg = localMessage(uid);
        // A placeholder with uiState 0 is reported as STATUS_ATTACHMENT_NOT_FOUND, even though the
        // server still has the message.
        EmailContent.Attachment idle = attachment(msg.mId, null, null, 0);
        ImapAttachmentLoader.loadAttachment(mContext, idle.mId, mCallback);
        assertEquals(ImapAttachmentLoader.STATUS_ATTACHMENT_NOT_FOUND, mStatuses.get(0)[0]);

        // After the server inbox is emptied, the local message points at a uid that no longer
        // exists. mStatuses is not cleared, so index 1 is the second load's first status, which
        // assumes the first load reported exactly once.
        mInbox.deleteAllMessages();
        EmailContent.Attachment placeholder = attachment(msg.mId, null, null, 2);
        ImapAttachmentLoader.loadAttachment(mContext, placeholder.mId, mCallback);
        assertEquals(ImapAttachmentLoader.STATUS_MESSAGE_NOT_FOUND, mStatuses.get(1)[0]);
        // On MESSAGE_NOT_FOUND the placeholder row is kept, not deleted.
        assertTrue(reload(placeholder) != null);
    }
}
