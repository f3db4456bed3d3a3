/*
 * Base dialog fragment for the S/MIME details dialogs: onCreateDialog builds an AlertDialog from
 * hooks that subclasses override for title, buttons and loading, and shows an inflated
 * ViewSwitcher layout. Once loadData has produced its results, onDataLoaded moves the switcher to
 * its next child and fills the details text from getMessage. Subclasses must set any state these
 * hooks read before calling super.onCreateDialog.
 */
package com.motorola.email.activity.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.mail.R;

/**
 * Basic {@link DialogFragment} for showing S/MIME details
 *
 */
public class SmimeDetailsDialog extends DialogFragment {
    public static final String TAG = "SmimeDetailsDialog";

    /**
     * Inflated in initView and read by onDataLoaded, so it must exist before any data arrives.
     */
    private View root;

    public static SmimeDetailsDialog newInstance() {
        SmimeDetailsDialog dialog = new SmimeDetailsDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(getTitle());

        if (isPositiveButtonEnabled()) {
            builder.setPositiveButton(getPositiveButtonTextId(), getPositiveButtonListener());
        }

        if (isNegativeButtonEnabled()) {
            builder.setNegativeButton(getNegativeButtonTextId(), getNegativeButtonListener());
        }
        // The view must be created before loadData, because the default loadData calls
        // onDataLoaded at once, and that method uses root.
        builder.setView(initView());

        loadData();
        return builder.create();
    }

    protected int getNegativeButtonTextId() {
        return R.string.okay_action;
    }

    protected DialogInterface.OnClickListener getNegativeButtonListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        };
    }

    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    /**
     * Zero is never passed to the builder while isPositiveButtonEnabled returns false.
     */
    protected int getPositiveButtonTextId() {
        return 0;
    }

    protected DialogInterface.OnClickListener getPositiveButtonListener() {
        return null;
    }

    protected boolean isPositiveButtonEnabled() {
        return false;
    }

    protected void loadData() {
        onDataLoaded();
    }

    protected void onDataLoaded() {
        // Skips the update when results arrive after the fragment has lost its activity or is
        // being removed.
        if (getActivity() != null && !isRemoving()) {
            ((ViewSwitcher) root).showNext();
            ((TextView) root.findViewById(R.id.smime_details)).setText(getMessage());
        }
    }

    protected String getTitle() {
        return getActivity().getResources().getString(
                R.string.motorola_message_view_smime_dialog_title);
    }

    protected String getMessage() {
        return getActivity().getResources().getString(
                R.string.motorola_message_view_smime_dialog_text);
    }

    private View initView() {
        root = getActivity().getLayoutInflater().inflate(R.layout.motorola_message_view_smime,
                null);
        return root;
    }

}
