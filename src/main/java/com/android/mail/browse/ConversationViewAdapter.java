/*
 * Builds one row per message from a list of MessageHeaderItem wrappers, which carry each message's
 * open or closed state across reloads. setMessages replaces the wrappers and getView fills a
 * possibly recycled row from the wrapper at its position, wiring the header tap. showExpanded
 * applies the wrapper's state to the row's body, footer, S/MIME view and attachment button. The
 * same wrapper object is handed to the S/MIME view, the attachment button and the footer.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Message;
import com.motorola.email.activity.GoToAttachmentView;
import com.motorola.email.activity.smime.SmimeServicesView;
import com.motorola.mail.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one conversation, oldest first, each as its header (sender, subject, date,
 * importance, S/MIME icon, attachments button) above its body and footer ("load more" and the
 * attachments). Tapping a header expands or collapses the message.
 */
public class ConversationViewAdapter extends BaseAdapter {
    /** One message of the conversation and whether it is shown open. */
    public static class MessageHeaderItem {
        private final Message mMessage;
        /**
         * A message starts open; only setMessages and a header tap change this.
         */
        private boolean mExpanded = true;

        public MessageHeaderItem(Message message) {
            mMessage = message;
        }

        public Message getMessage() {
            return mMessage;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
        }
    }

    private final Activity mActivity;
    private final ConversationAccountController mAccountController;
    private final MessageFooterView.MessageFooterCallbacks mCallbacks;
    private final List<MessageHeaderItem> mItems = new ArrayList<MessageHeaderItem>();

    public ConversationViewAdapter(Activity activity,
            ConversationAccountController accountController,
            MessageFooterView.MessageFooterCallbacks callbacks) {
        mActivity = activity;
        mAccountController = accountController;
        mCallbacks = callbacks;
    }

    /** Shows these messages; one that was shown before keeps its open or closed state. */
    public void setMessages(List<Message> messages) {
        // The old wrappers are copied before the list is cleared so their states can still be
        // read. Each new message takes the state of the old wrapper with the same id, and if
        // several share that id, the last one wins. A message not seen before starts open.
        List<MessageHeaderItem> old = new ArrayList<MessageHeaderItem>(mItems);
        mItems.clear();
        for (Message m : messages) {
            MessageHeaderItem item = new MessageHeaderItem(m);
            for (MessageHeaderItem o : old) {
                if (o.getMessage().id == m.id) {
                    item.setExpanded(o.isExpanded());
                }
            }
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MessageHeaderItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are message ids, so list identity follows the message rather than its position.
        return mItems.get(position).getMessage().id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row may still show another message, so every field below is set again.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.conversation_message, parent,
                    false);
        }
        final MessageHeaderItem item = mItems.get(position);
        final Message message = item.getMessage();
        // The first address of the from header is shown as the sender; an empty header leaves the
        // name blank.
        final Address[] from = Address.fromHeader(message.from);
        ((TextView) view.findViewById(R.id.sender)).setText(
                from.length > 0 ? from[0].toFriendly() : "");
        ((TextView) view.findViewById(R.id.subject)).setText(message.subject);
        ((TextView) view.findViewById(R.id.date)).setText(DateUtils.formatDateTime(mActivity,
                message.dateReceivedMs, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        MessageUtils.setImportanceView((ImageView) view.findViewById(R.id.importance),
                message.importance);
        final SmimeServicesView smime = (SmimeServicesView) view.findViewById(R.id.smime);
        smime.setMessage(message, item);
        final GoToAttachmentView attachments =
                (GoToAttachmentView) view.findViewById(R.id.goto_attachments);
        attachments.setMessageInfo(item, mActivity.getFragmentManager(), mAccountController,
                mCallbacks);
        final MessageFooterView footer = (MessageFooterView) view.findViewById(R.id.footer);
        footer.initialize(mActivity.getLoaderManager(), mActivity.getFragmentManager(),
                mAccountController, mCallbacks);
        footer.bind(item, false);
        final TextView body = (TextView) view.findViewById(R.id.body);
        // The body is read from the provider on every bind. HTML content wins over plain text, and
        // a missing body, or one with both contents null, gives empty text.
        EmailContent.Body b = EmailContent.Body.restoreBodyWithMessageId(mActivity, message.id);
        body.setText(b == null ? "" : b.mHtmlContent != null
                ? Html.fromHtml(b.mHtmlContent, Html.FROM_HTML_MODE_COMPACT)
                : b.mTextContent != null ? b.mTextContent : "");
        // The state is applied on every bind, so a recycled row never keeps the previous message's
        // open or closed look.
        showExpanded(view, item);
        // A new listener is set on each bind so it captures this row's item. The header's parent
        // is taken to be the row, so message_header must stay a direct child of the row root for
        // showExpanded to find the body and footer.
        view.findViewById(R.id.message_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View header) {
                item.setExpanded(!item.isExpanded());
                showExpanded((View) header.getParent(), item);
            }
        });
        return view;
    }

    private static void showExpanded(View view, MessageHeaderItem item) {
        // GONE rather than INVISIBLE, so a closed message takes no space in the list.
        final int visibility = item.isExpanded() ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.body).setVisibility(visibility);
        view.findViewById(R.id.footer).setVisibility(visibility);
        ((SmimeServicesView) view.findViewById(R.id.smime)).setExpanded(item.isExpanded());
        ((GoToAttachmentView) view.findViewById(R.id.goto_attachments))
                .setExpanded(item.isExpanded());
    }
}
