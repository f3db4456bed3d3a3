/*
 * Looks up the account named by the intent extra, then fills a list adapter with the messages at
 * the intent's data URI, each carrying its non-placeholder attachments. A ContentObserver on the
 * provider's uimessage URIs and each attachment-load callback rerun load(), which rebuilds
 * mMessages from scratch. mParseAsked outlives those reloads, so each message's S/MIME parse is
 * requested at most once per activity instance. The last message in query order drives the
 * importance menu, forwarding and importance updates. mSendError remembers which Outbox message's
 * error dialog was shown, so the dialog's OK button can act on that message.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.android.email.R;
import com.android.email.activity.ComposeActivityEmail;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationViewAdapter;
import com.android.mail.browse.MessageFooterView;
import com.android.mail.motorola.legal.LegalUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.motorola.email.activity.smime.GenericSmimeErrorDialog;
import com.motorola.exchange.service.MotoExchangeServiceProxy;
import com.motorola.mail.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The messages of a conversation (intent data: uiconvmessage/<key>, or uimessage/<id> for one
 * message; extra EXTRA_ACCOUNT_ID), each with its header, body and footer. S/MIME messages not
 * parsed yet are handed to the Exchange service's parse, and the view follows the provider's
 * changes. An Outbox message that S/MIME kept from being sent shows its error dialog. The menu
 * forwards the newest message (not an Exchange meeting request) and sets its importance.
 */
public class ConversationViewActivity extends Activity implements ConversationAccountController,
        MessageFooterView.MessageFooterCallbacks, GenericSmimeErrorDialog.Callback {
    public static final String EXTRA_ACCOUNT_ID = "accountId";

    private Account mAccount;
    private ConversationViewAdapter mAdapter;
    private final List<Message> mMessages = new ArrayList<Message>();
    private final Set<Long> mParseAsked = new HashSet<Long>();
    /** The Outbox message whose send-error dialog is up. */
    private Message mSendError;
    private ContentObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is missing, the id is -1 and the query asks for uiaccount/-1; if that
        // returns no row, the activity finishes.
        final long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        final Cursor c = getContentResolver().query(
                Uri.parse(EmailContent.CONTENT_URI + "/uiaccount/" + accountId),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        // The account cursor is closed on every path, including the early finish.
        try {
            if (c == null || !c.moveToFirst()) {
                finish();
                return;
            }
            mAccount = Account.builder().buildFrom(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        setContentView(R.layout.conversation_view);
        mAdapter = new ConversationViewAdapter(this, this, this);
        ((ListView) findViewById(R.id.conversation_messages)).setAdapter(mAdapter);
        // The first load runs before the observer is registered, and the send-error check below
        // reads the mMessages that this load filled.
        load();
        // A Handler on the main looper makes onChange, and with it load(), run on the UI thread
        // that owns mMessages and the adapter.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                load();
            }
        };
        // Passing true also delivers changes to each uimessage/<id> below this URI.
        getContentResolver().registerContentObserver(
                Uri.parse(EmailContent.CONTENT_URI + "/uimessage"), true, mObserver);
        // Checked only on a first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            for (Message m : mMessages) {
                if ((m.smimeFlags & 0x1000) != 0
                        && Mailbox.getMailboxType(this, m.mailboxKey) == Mailbox.TYPE_OUTBOX) {
                    // With several such messages, mSendError ends at the last one in list order,
                    // and that is the message the OK button acts on.
                    mSendError = m;
                    MessageUtils.actOnSmimeSendingErrors(getFragmentManager(), m);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
        super.onDestroy();
    }

    /** Reads the conversation's messages with their attachments; asks for the S/MIME parses. */
    private void load() {
        // Clearing first makes each reload replace the list rather than add to it.
        mMessages.clear();
        final ContentResolver resolver = getContentResolver();
        final Cursor c = resolver.query(getIntent().getData(), Message.PROJECTION, null, null,
                null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    mMessages.add(new Message(c));
                }
            } finally {
                c.close();
            }
        }
        // Attachments are queried once per message by its id and attached to that Message.
        for (Message m : mMessages) {
            final Cursor a = resolver.query(ContentUris.withAppendedId(
                    EmailContent.Attachment.MESSAGE_ID_URI, m.id), null, null, null, null);
            try {
                while (a.moveToNext()) {
                    final Attachment attachment = new Attachment(a);
                    // Placeholder rows, with no name and no location, stand for the unloaded rest
                    // of a message and are not listed.
                    if (!attachment.isPlaceholder()) {
                        m.getAttachments().add(attachment);
                    }
                }
            } finally {
                a.close();
            }
            // A parse is requested when either bit of 0xc (4 or 8) is set, no status has been
            // recorded yet, and the flags are not marked parse-complete. Set.add returns false for
            // an id already asked, so later reloads do not ask again.
            if ((m.smimeFlags & 0xc) != 0 && m.smimeStatus == 0
                    && !MessageUtils.isSmimeParsingComplete(m.smimeFlags)
                    && mParseAsked.add(m.id)) {
                MotoExchangeServiceProxy.getInstance(this).parseSmimeMessage(m.id);
            }
        }
        // When no message remains the activity finishes; returning here also keeps the code below
        // from reading an empty list.
        if (mMessages.isEmpty()) {
            finish();
            return;
        }
        // The title is the subject of the first message in query order.
        setTitle(mMessages.get(0).subject);
        // The adapter gets a copy, so the next clear() in load does not empty the list the adapter
        // is showing.
        mAdapter.setMessages(new ArrayList<Message>(mMessages));
        invalidateOptionsMenu();
    }

    private Message newest() {
        // Requires a non-empty mMessages: onPrepareOptionsMenu checks for this, and load finishes
        // the activity when the list is empty.
        return mMessages.get(mMessages.size() - 1);
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!mMessages.isEmpty()) {
            MessageUtils.updateImportanceMenu(newest().importance, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.forward) {
            // Forwarding is refused with a toast when LegalUtils rules it out for this account and
            // message. Otherwise the composer gets the account id, taken from the last segment of
            // mAccount.uri, and the id of the message to forward.
            if (LegalUtils.isCalendarForwardingDisabled(mAccount, newest())) {
                Toast.makeText(this, R.string.message_view_forward_refused, Toast.LENGTH_SHORT)
                        .show();
            } else {
                startActivity(new android.content.Intent(this, ComposeActivityEmail.class)
                        .putExtra(ComposeActivityEmail.EXTRA_ACCOUNT,
                                ContentUris.parseId(mAccount.uri))
                        .putExtra(ComposeActivityEmail.EXTRA_FORWARD, newest().id));
            }
        } else if (id == R.id.imp_low || id == R.id.imp_normal || id == R.id.imp_high) {
            final ContentValues values = new ContentValues();
            // Low maps to 0, high to 2 and normal to 1, the scale that Message.importance uses.
            MessageUtils.putImportance(values, id == R.id.imp_low ? 0 : id == R.id.imp_high ? 2 : 1);
            getContentResolver().update(newest().uri, values, null, null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onLoadFinished(long messageId, long attachmentId, int status) {
        // Any non-zero status shows the failure toast; the view reloads either way, so a finished
        // download appears.
        if (status != 0) {
            Toast.makeText(this, R.string.message_view_load_failed, Toast.LENGTH_SHORT).show();
        }
        load();
    }

    /**
     * OK on "no certificate for these recipients" sends the message again unencrypted; OK on the
     * others ("check / choose a certificate in the S/MIME settings") opens those settings.
     */
    @Override
    public void onPositiveButtonClicked(int errorFlag) {
        if (errorFlag == MessageUtils.SMIME_ERROR_FLAG_UNAVAILABLE_RECIPIENTS_CERTIFICATES) {
            final EmailContent.Message m =
                    EmailContent.Message.restoreMessageWithId(this, mSendError.id);
            final ContentValues values = new ContentValues();
            // Works on the row read fresh from the database rather than on mSendError's copy. It
            // clears bit 0x8 and the bits 0xf000 of smimeFlags, the invalid recipients and the
            // persistent send-error bit, so the next send starts without the recorded error.
            values.put("smimeFlags", m.mSmimeFlags & ~(0x8 | 0xf000));
            values.putNull("invalidRecipients");
            values.put("motorolaFlags", m.mMotorolaFlags & ~MessageUtils.FLAG_PERSISTENT_SEND_ERROR);
            EmailContent.update(this, EmailContent.Message.CONTENT_URI, m.mId, values);
            final com.android.emailcommon.provider.Account account =
                    com.android.emailcommon.provider.Account.restoreAccountWithId(this,
                            m.mAccountKey);
            // Requests a sync of the message's mailbox for the platform account built from the
            // account's email address and the account type of its protocol's service.
            ContentResolver.requestSync(new android.accounts.Account(account.mEmailAddress,
                    EmailServiceUtils.getServiceInfo(this, account.getProtocol(this))
                            .accountType), EmailContent.AUTHORITY,
                    Mailbox.createSyncBundle(m.mMailboxKey));
        } else {
            // Any other error flag opens this account's S/MIME settings.
            MessageUtils.actionMessageComposerSMIMESettings(this, mAccount);
        }
    }

    /** Cancel leaves the message in the Outbox as it is. */
    @Override
    public void onNegativeButtonClicked(int errorFlag) {
    }
}
