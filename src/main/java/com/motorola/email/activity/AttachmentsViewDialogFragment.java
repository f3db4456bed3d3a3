/*
 * Shows a message's attachments in a dialog that hosts a footer view inflated from a layout.
 * newInstance passes the header item, account controller and callbacks straight into fields.
 * onCreateView inflates the layout, initializes the footer with this fragment's loader and
 * fragment managers, and then binds it to the header item. The fields are not kept in arguments.
 * When the system recreates the fragment through the no-argument constructor they are null, so the
 * dialog dismisses itself.
 */
package com.motorola.email.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.mail.R;
import com.android.mail.browse.ConversationAccountController;
import com.android.mail.browse.ConversationViewAdapter;
import com.android.mail.browse.MessageFooterView;

public class AttachmentsViewDialogFragment extends DialogFragment {
    MessageFooterView mMessageFooterView = null;
    ConversationViewAdapter.MessageHeaderItem mHeaderItem = null;
    MessageFooterView.MessageFooterCallbacks mCallbacks;
    ConversationAccountController mAccountController;

    private AttachmentsViewDialogFragment(ConversationViewAdapter.MessageHeaderItem msgItem,
                ConversationAccountController accountController,
                MessageFooterView.MessageFooterCallbacks callbacks) {
        mHeaderItem = msgItem;
        mAccountController = accountController;
        mCallbacks = callbacks;
    }

    /**
     * Used when the framework recreates the fragment; every field stays null.
     */
    public AttachmentsViewDialogFragment() {
    }

    public static AttachmentsViewDialogFragment newInstance(ConversationViewAdapter.MessageHeaderItem msgItem,
                ConversationAccountController accountController,
                    MessageFooterView.MessageFooterCallbacks callbacks) {
        return new AttachmentsViewDialogFragment(msgItem,
            accountController, callbacks);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is the attachments header string in upper case, using the default locale.
        dialog.setTitle(getString(R.string.attachments_header).toUpperCase());
        return dialog;
    }

    public void initialize(LoaderManager loaderManager,
            FragmentManager manager, ConversationAccountController accountController,
            MessageFooterView.MessageFooterCallbacks callbacks) {
        // Needs mMessageFooterView, which is only assigned in onCreateView; calling this earlier
        // throws NullPointerException.
        mMessageFooterView.initialize(loaderManager, manager, accountController, callbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        View v = inflater.inflate(R.layout.motorola_attachments_view, container,
                false);
        mMessageFooterView = (MessageFooterView) v
                .findViewById(R.id.attachments);
        // The footer must be initialized before bind() runs, so this order matters.
        initialize(getLoaderManager(), getFragmentManager(), mAccountController, mCallbacks);
        if (mHeaderItem != null) {
            bind();
        } else {
            // With no header item there is nothing to show. The dialog is dismissed during view
            // creation, and returning null leaves it without content.
            dismiss();
            v = null;
        }
        return v;
    }

    public void bind() {
        // Requires onCreateView to have set mMessageFooterView and mHeaderItem first.
        mMessageFooterView.bind(mHeaderItem, false);
        mMessageFooterView.hideLoadMoreView();
    }
}
