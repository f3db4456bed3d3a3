/*
 * Builds and queues an outgoing email from a single screen. onCreate loads the sending account by
 * id, closing the screen if there is none. It then takes the account's S/MIME defaults, gives the
 * three recipient fields suggestion adapters built from the account's UI row, and fills the body
 * through startBody on first creation. Menu choices change mImportance, mSign and mEncrypt, which
 * send reads when it writes the message row to the Outbox. send then saves the smiley images and
 * the forwarded attachments as rows pointing at that message, and requests an Outbox sync for the
 * matching platform account.
 */
package com.android.email.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.R;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.UIProvider;
import com.motorola.email.edit.recipients.MotoRecipientAdapter;
import com.motorola.email.edit.recipients.MotoRecipientEditTextView;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.edit.Xhtml;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.toolbar.ToolbarView;
import com.motorola.emailcommon.ConfigUtils;
import com.motorola.exchange.smime.SmimeUtils;

import java.util.HashSet;

/**
 * Compose: To, Cc and Bcc with chips and address suggestions, subject, the rich-text body, and
 * a menu for importance and S/MIME (signing and encryption start from the account's defaults).
 * A new message's body ends in the account's signature; a forward quotes the forwarded message
 * below it and carries its attachments. Send puts the message in the account's Outbox, each
 * smiley's image an inline part that the HTML names, and asks the sync adapter to sync the Outbox.
 */
public class ComposeActivityEmail extends Activity {
    /** The id (long) of the account that sends. */
    public static final String EXTRA_ACCOUNT = "account";
    /** The id (long) of the message to forward. */
    public static final String EXTRA_FORWARD = "forward";

    /**
     * The account the message is sent from. After onCreate passes its null check, the rest of the
     * class relies on it.
     */
    private Account mAccount;
    private MotoRecipientEditTextView mTo;
    private MotoRecipientEditTextView mCc;
    private MotoRecipientEditTextView mBcc;
    private TextView mSubject;
    private RichText mBody;
    /**
     * Importance uses 0 for low, 1 for normal and 2 for high. It starts at normal and is copied
     * into message.mImportance on send.
     */
    private int mImportance = 1;
    /**
     * Seeded from the account's S/MIME defaults in onCreate and flipped by the menu. send turns
     * the pair into message flag bits.
     */
    private boolean mSign;
    private boolean mEncrypt;
    /**
     * An empty array rather than null, so send's loop and length test also work for a message that
     * is not a forward.
     */
    private EmailContent.Attachment[] mForwardAttachments = new EmailContent.Attachment[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1. If no account is restored, the activity ends before any view
        // is set up.
        final long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT, -1);
        mAccount = Account.restoreAccountWithId(this, accountId);
        if (mAccount == null) {
            finish();
            return;
        }
        // The defaults are read before the menu is built, so onCreateOptionsMenu shows them
        // already checked.
        mSign = SmimeUtils.isSMIMESignatureDefault(mAccount);
        mEncrypt = SmimeUtils.isSMIMEEncryptionDefault(mAccount);
        setContentView(R.layout.compose_activity_email);
        setTitle(R.string.compose_title);
        mTo = (MotoRecipientEditTextView) findViewById(R.id.to);
        mCc = (MotoRecipientEditTextView) findViewById(R.id.cc);
        mBcc = (MotoRecipientEditTextView) findViewById(R.id.bcc);
        mSubject = (TextView) findViewById(R.id.subject);
        mBody = (RichText) findViewById(R.id.rich_text);
        mBody.setHint(R.string.compose_body);
        if (ConfigUtils.isRichTextSupportEnabled()) {
            final ToolbarView toolbar = (ToolbarView) findViewById(R.id.format_toolbar);
            toolbar.initView(mBody);
            toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
        }
        // The adapters get the UI form of the account read from the provider. When the query
        // returns no row, they get null.
        final Cursor c = getContentResolver().query(EmailProvider.uiUri("uiaccount", accountId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        final com.android.mail.providers.Account uiAccount =
                c.moveToFirst() ? com.android.mail.providers.Account.builder().buildFrom(c) : null;
        c.close();
        // Each field gets its own adapter instance built from the same UI account.
        for (MotoRecipientEditTextView field : new MotoRecipientEditTextView[] { mTo, mCc, mBcc }) {
            field.setAdapter(new MotoRecipientAdapter(this, uiAccount));
        }
        // The body, subject and attachment list are filled only on first creation, not when the
        // activity is re-created from saved state.
        if (savedInstanceState == null) {
            final long forwardId = getIntent().getLongExtra(EXTRA_FORWARD, -1);
            // A missing forward id of -1 gives null, which makes startBody prepare a plain new
            // message.
            startBody(forwardId < 0 ? null
                    : EmailContent.Message.restoreMessageWithId(this, forwardId));
        }
    }

    /**
     * A new message's body: a line to type on, then the account's signature (HTML in rich text)
     * and, for a forward, the forwarded message's sender, date, subject and text; its
     * attachments are listed to go with the message.
     */
    private void startBody(EmailContent.Message forward) {
        // A spannable builder keeps the spans of a rich-text signature, so its formatting reaches
        // the body.
        final SpannableStringBuilder start = new SpannableStringBuilder();
        // The two leading newlines leave empty lines above the signature, where the cursor is
        // placed later.
        if (!TextUtils.isEmpty(mAccount.mSignature)) {
            start.append("\n\n").append(ConfigUtils.isRichTextSupportEnabled()
                    ? Xhtml.toSpanned(this, mAccount.mSignature) : mAccount.mSignature);
        }
        if (forward != null) {
            mSubject.setText(getString(R.string.compose_forward_subject, forward.mSubject));
            final EmailContent.Body body =
                    EmailContent.Body.restoreBodyWithMessageId(this, forward.mId);
            // Plain text is preferred. Otherwise the HTML is turned into plain text, dropping its
            // formatting, and a missing body or an empty body gives "".
            final String text = body == null ? "" : body.mTextContent != null
                    ? body.mTextContent : body.mHtmlContent != null ? Html.fromHtml(
                            body.mHtmlContent, Html.FROM_HTML_MODE_COMPACT).toString() : "";
            // The header string receives the sender, the date with year and time, and the subject,
            // in that order, with the forwarded text following right after.
            start.append("\n\n").append(getString(R.string.compose_forward_header,
                    forward.mFrom, DateUtils.formatDateTime(this, forward.mTimeStamp,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_TIME), forward.mSubject)).append(text);
            mForwardAttachments =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(this, forward.mId);
            // The file names are joined with ", ", for example "a.pdf, b.jpg"; with no attachments
            // the field shows empty text.
            final StringBuilder names = new StringBuilder();
            for (EmailContent.Attachment a : mForwardAttachments) {
                names.append(names.length() > 0 ? ", " : "").append(a.mFileName);
            }
            ((TextView) findViewById(R.id.attachments)).setText(names);
        }
        mBody.setText(start);
        // Position 0 comes before the blank lines, so typing starts above the signature and the
        // quoted text.
        mBody.setSelection(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        // Checks the item that matches the current importance, mapping 0 to low, 2 to high and
        // anything else to normal.
        menu.findItem(mImportance == 0 ? R.id.imp_low : mImportance == 2 ? R.id.imp_high
                : R.id.imp_normal).setChecked(true);
        menu.findItem(R.id.sign).setChecked(mSign);
        menu.findItem(R.id.encrypt).setChecked(mEncrypt);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.send) {
            send();
        } else if (id == R.id.imp_low || id == R.id.imp_normal || id == R.id.imp_high) {
            // This is the reverse of the mapping in onCreateOptionsMenu, so the checked item and
            // the stored value stay in step.
            mImportance = id == R.id.imp_low ? 0 : id == R.id.imp_high ? 2 : 1;
            item.setChecked(true);
        } else if (id == R.id.sign) {
            mSign = !mSign;
            item.setChecked(mSign);
        } else if (id == R.id.encrypt) {
            mEncrypt = !mEncrypt;
            item.setChecked(mEncrypt);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Saves the message to the Outbox and asks for a sync of it; none without a recipient. */
    private void send() {
        // send stops only when all three fields come back null; one filled field is enough to
        // send.
        final String to = addresses(mTo);
        final String cc = addresses(mCc);
        final String bcc = addresses(mBcc);
        if (to == null && cc == null && bcc == null) {
            Toast.makeText(this, R.string.compose_no_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
        // The new message is filed in the account's Outbox mailbox, which is found by its type.
        final long outboxId = Mailbox.findMailboxOfType(this, mAccount.mId, Mailbox.TYPE_OUTBOX);
        final EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = outboxId;
        message.mFrom = new Address(mAccount.getEmailAddress(), mAccount.getSenderName())
                .toString();
        message.mTo = to;
        message.mCc = cc;
        message.mBcc = bcc;
        message.mSubject = mSubject.getText().toString();
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagRead = true;
        message.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
        message.mImportance = mImportance;
        // Signing sets bit 4 and encryption sets bit 8, so a message that is both signed and
        // encrypted gets 12.
        message.mSmimeFlags = (mSign ? 4 : 0) | (mEncrypt ? 8 : 0);
        message.mText = mBody.getPlainText();
        final boolean rich = ConfigUtils.isRichTextSupportEnabled();
        // When rich text is off, the smiley array is empty, so the replace and attach loops do
        // nothing and only the plain text is sent.
        final FormatSmiley[] smileys = rich ? mBody.getText().getSpans(0, mBody.length(),
                FormatSmiley.class) : new FormatSmiley[0];
        if (rich) {
            message.mHtml = mBody.getHtmlText();
            for (FormatSmiley smiley : smileys) {
                // Each smiley image's URI in the HTML becomes "cid:" plus its source. The HTML
                // then points at the inline part saved below with that content id.
                message.mHtml = message.mHtml.replace(smiley.getUri(this),
                        "cid:" + smiley.getSource());
            }
        }
        // The attachment flag is set before the save, because the attachment rows are written only
        // afterwards.
        message.mFlagAttachment = smileys.length > 0 || mForwardAttachments.length > 0;
        // Saving gives the message the mId that attach needs, which is why the message must be
        // saved before its attachments.
        message.save(this);
        // Smileys are de-duplicated by source, so a smiley used three times is saved as one inline
        // part.
        final HashSet<String> inline = new HashSet<String>();
        for (FormatSmiley smiley : smileys) {
            if (inline.add(smiley.getSource())) {
                attach(message, smiley.getFileName(), smiley.getMimeType(), smiley.getUri(this),
                        smiley.getSource());
            }
        }
        for (EmailContent.Attachment a : mForwardAttachments) {
            // Forwarded files are reused through their content URIs and get no content id, so they
            // are regular attachments.
            attach(message, a.mFileName, a.mMimeType, a.mContentUri, null);
        }

        final EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(this, mAccount.getProtocol(this));
        // The platform account is keyed by the email address and the protocol's account type, and
        // the sync bundle limits the sync to the Outbox.
        ContentResolver.requestSync(
                new android.accounts.Account(mAccount.getEmailAddress(), info.accountType),
                EmailContent.AUTHORITY, Mailbox.createSyncBundle(outboxId));
        finish();
    }

    /** Saves an attachment of the message whose data the content URI gives. */
    private void attach(EmailContent.Message message, String fileName, String mimeType,
            String contentUri, String contentId) {
        final EmailContent.Attachment a = new EmailContent.Attachment();
        a.mMessageKey = message.mId;
        a.mAccountKey = message.mAccountKey;
        a.mFileName = fileName;
        a.mMimeType = mimeType;
        a.mContentUri = contentUri;
        a.mContentId = contentId;
        a.save(this);
    }

    private static String addresses(TextView field) {
        // The field text is trimmed and parsed into addresses, then formatted as one header value
        // for the message.
        return Address.toHeader(Address.parse(field.getText().toString().trim()));
    }
}
