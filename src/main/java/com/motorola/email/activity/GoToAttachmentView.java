/*
 * A button row in a message header that opens the attachments dialog for that message.
 * setMessageInfo supplies the header item, fragment manager, account controller and callbacks, and
 * sets visibility. A click then shows an AttachmentsViewDialogFragment under a fixed tag unless
 * one with that tag already exists. The row is visible only when the message has attachments and
 * its header is expanded.
 */
package com.motorola.email.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.mail.R;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationViewAdapter;
import com.android.mail.browse.MessageFooterView;

public class GoToAttachmentView extends LinearLayout implements
        View.OnClickListener {

    /**
     * Used both to look up and to add the dialog, so clicking while the dialog is open adds no
     * second one.
     */
    private static final String DETAILS_DIALOG_TAG = "attachview";

    private ImageButton mGotoAttachments;
    FragmentManager mFragmentManager;
    ConversationViewAdapter.MessageHeaderItem mMsgHdr;
    MessageFooterView.MessageFooterCallbacks mCallbacks;
    ConversationAccountController mAccountController;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGotoAttachments = (ImageButton) findViewById(R.id.attachment_link);
        // Forces the button visible and clickable regardless of the layout's attributes.
        mGotoAttachments.setVisibility(View.VISIBLE);
        mGotoAttachments.setOnClickListener(this);
        mGotoAttachments.setClickable(true);
    }

    public GoToAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GoToAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoToAttachmentView(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        // Opens the dialog when the header is null or when getAttachmentCount(false) is non-zero;
        // a null header makes the dialog dismiss itself. setMessageInfo must have set
        // mFragmentManager before any click.
        if ((mMsgHdr == null) || (mMsgHdr.getMessage().getAttachmentCount(false) != 0)) {
            AttachmentsViewDialogFragment detailsDialog =
                (AttachmentsViewDialogFragment) mFragmentManager.findFragmentByTag(DETAILS_DIALOG_TAG);
            if (detailsDialog == null) {
                detailsDialog = AttachmentsViewDialogFragment.newInstance(mMsgHdr, mAccountController, mCallbacks);
                detailsDialog.show(mFragmentManager, DETAILS_DIALOG_TAG);
            }
        }
    }

    public void setMessageInfo(ConversationViewAdapter.MessageHeaderItem item, FragmentManager manager,
        ConversationAccountController accountController,
            MessageFooterView.MessageFooterCallbacks callbacks) {
        // Shown only for an expanded message with attachments. GONE hides the row without leaving
        // space, and a null item throws here.
        if (item.getMessage().hasAttachments) {
            if (item.isExpanded()) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
        // Stored after visibility is set, so later onClick and setExpanded calls use this item.
        mFragmentManager = manager;
        mMsgHdr = item;
        mAccountController = accountController;
        mCallbacks = callbacks;
    }

    public void setExpanded(boolean expanded) {
        // Same rule as setMessageInfo, but it uses the stored header; before setMessageInfo is
        // called the row stays hidden.
        if (expanded && mMsgHdr != null && mMsgHdr.getMessage().hasAttachments) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

}
