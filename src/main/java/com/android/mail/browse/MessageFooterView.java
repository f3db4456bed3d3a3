/*
 * Builds its attachment list and its load-more button in code and refills them on each bind, since
 * the view is reused for whichever message it is bound to. initialize must run before any tap,
 * because the taps read the account controller and host callbacks it stores. Loads run on a
 * background task and report through a local service callback. That callback drops progress
 * reports, posts each final status to the main thread, re-enables the button and tells the host.
 */
package com.android.mail.browse;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.service.ImapAttachmentLoader;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.motorola.email.utility.UnifiedEmailAsyncTask;
import com.motorola.exchange.eas.EasFetchEntireMessageOperation;

/**
 * Below a message: its attachments, one row each (a saved one opens, another is downloaded),
 * and for a partly loaded message "load more", which fetches the rest from the server: an
 * Exchange message through EasFetchEntireMessageOperation, an IMAP one through the IMAP
 * attachment loader on the message's placeholder row.
 */
public class MessageFooterView extends LinearLayout {
    /** Told when a load that the footer started has ended. */
    public interface MessageFooterCallbacks {
        /** status 0 when done, else the failure of the service's loadAttachmentStatus. */
        void onLoadFinished(long messageId, long attachmentId, int status);
    }

    /**
     * Account type whose unsaved content goes through the fetch-entire-message operation; other
     * types go to the IMAP loader.
     */
    private static final String TYPE_EXCHANGE = "com.android.exchange";

    private final LinearLayout mAttachments;
    private final Button mLoadMore;
    private ConversationAccountController mAccountController;
    private MessageFooterCallbacks mCallbacks;
    private Message mMessage;

    public MessageFooterView(Context context) {
        this(context, null);
    }

    public MessageFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mAttachments = new LinearLayout(context);
        mAttachments.setOrientation(VERTICAL);
        addView(mAttachments);
        mLoadMore = new Button(context);
        mLoadMore.setText(R.string.message_view_load_more);
        mLoadMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until a final status comes back or the view is bound again, so one tap
                // starts one fetch.
                mLoadMore.setEnabled(false);
                loadMore(mMessage);
            }
        });
        addView(mLoadMore);
    }

    public void initialize(LoaderManager loaderManager, FragmentManager fragmentManager,
            ConversationAccountController accountController, MessageFooterCallbacks callbacks) {
        mAccountController = accountController;
        mCallbacks = callbacks;
    }

    /** Shows the message's attachments, and "load more" while it is partly loaded. */
    public void bind(ConversationViewAdapter.MessageHeaderItem item, boolean measureOnly) {
        mMessage = item.getMessage();
        // Rows of the previously bound message are removed first, because the view is reused.
        mAttachments.removeAllViews();
        for (final Attachment attachment : mMessage.getAttachments()) {
            TextView row = new TextView(getContext());
            row.setPadding(0, 8, 0, 8);
            // Each row shows the attachment name and its short-form size, such as 1.2 MB, using
            // the saved or to-load wording.
            row.setText(getContext().getString(attachment.isSaved()
                    ? R.string.message_view_attachment : R.string.message_view_attachment_to_load,
                    attachment.name, Formatter.formatShortFileSize(getContext(), attachment.size)));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(attachment);
                }
            });
            mAttachments.addView(row);
        }
        // Re-enabled on every bind so a button that an earlier message left disabled does not
        // carry over.
        mLoadMore.setEnabled(true);
        mLoadMore.setVisibility(
                mMessage.flagLoaded == EmailContent.Message.FLAG_LOADED_PARTIAL ? VISIBLE : GONE);
    }

    public void hideLoadMoreView() {
        mLoadMore.setVisibility(GONE);
    }

    private void open(Attachment attachment) {
        if (attachment.isSaved()) {
            try {
                // The read grant lets the viewing app open the content uri. If no app handles the
                // type, the host receives status -1.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(attachment.contentUri, attachment.getContentType())
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (ActivityNotFoundException e) {
                mCallbacks.onLoadFinished(mMessage.id, attachment.id, -1);
            }
        } else if (!TYPE_EXCHANGE.equals(mAccountController.getAccount().type)) {
            // Only the id is captured for the background task.
            final long id = attachment.id;
            UnifiedEmailAsyncTask.runAsyncParallel(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImapAttachmentLoader.loadAttachment(getContext(), id, callback());
                    } catch (RemoteException e) {
                        // The callback is local
                    }
                }
            });
        }
    }

    /** Fetches the rest of a partly loaded message from its account's server. */
    private void loadMore(final Message message) {
        // The account, the application context and the callback are all taken on the calling
        // thread before the task runs, and the application context does not tie the task to this
        // view.
        final Account account = mAccountController.getAccount();
        final Context context = getContext().getApplicationContext();
        final IEmailServiceCallback callback = callback();
        UnifiedEmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TYPE_EXCHANGE.equals(account.type)) {
                        // A bare attachment row carrying only the message key tells the operation
                        // which message to fetch. The account id is the last segment of the
                        // account uri, so a uri ending in /5 gives 5.
                        EmailContent.Attachment whole = new EmailContent.Attachment();
                        whole.mMessageKey = message.id;
                        new EasFetchEntireMessageOperation(context,
                                ContentUris.parseId(account.uri), whole, callback)
                                .performOperation();
                        return;
                    }
                    for (EmailContent.Attachment a : EmailContent.Attachment
                            .restoreAttachmentsWithMessageId(context, message.id)) {
                        // The first attachment with neither a location nor a file name is taken as
                        // the message's placeholder and loaded; later rows are not examined.
                        if (a.mLocation == null && a.mFileName == null) {
                            ImapAttachmentLoader.loadAttachment(context, a.mId, callback);
                            return;
                        }
                    }
                    // When no placeholder row exists, the callback reports not found with
                    // attachment id -1, so the button comes back and the host is told.
                    callback.loadAttachmentStatus(message.id, -1,
                            ImapAttachmentLoader.STATUS_ATTACHMENT_NOT_FOUND, 0);
                } catch (RemoteException e) {
                    // The callback is local
                }
            }
        });
    }

    /** Hands each final status to the host on the main thread; progress is not shown. */
    private IEmailServiceCallback callback() {
        return new IEmailServiceCallback() {
            @Override
            public void loadAttachmentStatus(final long messageId, final long attachmentId,
                    final int status, int progress) {
                // In-progress reports are dropped, so the host only ever sees final statuses.
                if (status != ImapAttachmentLoader.STATUS_IN_PROGRESS) {
                    // Posted to the main looper because reports arrive from the background task,
                    // while the button and the host are touched on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mLoadMore.setEnabled(true);
                            mCallbacks.onLoadFinished(messageId, attachmentId, status);
                        }
                    });
                }
            }
        };
    }
}
