package com.android.email.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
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
import com.motorola.email.view.richtext.toolbar.ToolbarView;
import com.motorola.emailcommon.ConfigUtils;
import com.motorola.exchange.smime.SmimeUtils;

/**
 * Compose: To, Cc and Bcc with chips and address suggestions, subject, the rich-text body, and
 * a menu for importance and S/MIME (signing and encryption start from the account's defaults).
 * Send puts the message in the account's Outbox and asks the sync adapter to sync the Outbox.
 */
public class ComposeActivityEmail extends Activity {
    /** The id (long) of the account that sends. */
    public static final String EXTRA_ACCOUNT = "account";

    private Account mAccount;
    private MotoRecipientEditTextView mTo;
    private MotoRecipientEditTextView mCc;
    private MotoRecipientEditTextView mBcc;
    private TextView mSubject;
    private RichText mBody;
    private int mImportance = 1;
    private boolean mSign;
    private boolean mEncrypt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT, -1);
        mAccount = Account.restoreAccountWithId(this, accountId);
        if (mAccount == null) {
            finish();
            return;
        }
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
        final Cursor c = getContentResolver().query(EmailProvider.uiUri("uiaccount", accountId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        final com.android.mail.providers.Account uiAccount =
                c.moveToFirst() ? com.android.mail.providers.Account.builder().buildFrom(c) : null;
        c.close();
        for (MotoRecipientEditTextView field : new MotoRecipientEditTextView[] { mTo, mCc, mBcc }) {
            field.setAdapter(new MotoRecipientAdapter(this, uiAccount));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_menu, menu);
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
        final String to = addresses(mTo);
        final String cc = addresses(mCc);
        final String bcc = addresses(mBcc);
        if (to == null && cc == null && bcc == null) {
            Toast.makeText(this, R.string.compose_no_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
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
        message.mSmimeFlags = (mSign ? 4 : 0) | (mEncrypt ? 8 : 0);
        message.mText = mBody.getPlainText();
        if (ConfigUtils.isRichTextSupportEnabled()) {
            message.mHtml = mBody.getHtmlText();
        }
        message.save(this);

        final EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(this, mAccount.getProtocol(this));
        ContentResolver.requestSync(
                new android.accounts.Account(mAccount.getEmailAddress(), info.accountType),
                EmailContent.AUTHORITY, Mailbox.createSyncBundle(outboxId));
        finish();
    }

    private static String addresses(TextView field) {
        return Address.toHeader(Address.parse(field.getText().toString().trim()));
    }
}
