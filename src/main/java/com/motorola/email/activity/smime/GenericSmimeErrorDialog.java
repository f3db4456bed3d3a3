/*
 * Base for S/MIME error dialogs that report the user's choice to the hosting activity, which must
 * implement Callback. Each button listener sets mListenerTriggered, calls the matching callback
 * with mErrorFlag and dismisses; onDismiss then reports a negative result only if no button did,
 * so a dismissal by other means still reaches the activity once. mErrorFlag lives outside the
 * arguments, so it is saved in onSaveInstanceState and restored in onCreateDialog.
 */
package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.mail.R;

/**
 * Base class for dialogs requesting an action from the user.
 *
 */
public class GenericSmimeErrorDialog extends SmimeDetailsDialog {
    public static interface Callback {
        public void onPositiveButtonClicked(int errorFlag);
        public void onNegativeButtonClicked(int errorFlag);
    }

    private static final String ERROR_FLAG_KEY = "error_flag";

    protected int mErrorFlag;
    /**
     * Not saved with instance state; it only has to last from a click to the dismissal that click
     * triggers.
     */
    private boolean mListenerTriggered = false;

    public static GenericSmimeErrorDialog newInstance(int errorFlag) {
        GenericSmimeErrorDialog dialog = new GenericSmimeErrorDialog();
        dialog.mErrorFlag = errorFlag;
        return dialog;
    }

    @Override
    protected int getNegativeButtonTextId() {
        return R.string.cancel_action;
    }

    @Override
    protected DialogInterface.OnClickListener getNegativeButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListenerTriggered = true;
                // The cast throws ClassCastException if the hosting activity does not implement
                // Callback.
                Callback cb = (Callback) getActivity();
                cb.onNegativeButtonClicked(mErrorFlag);
                dismiss();
            }
        };
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.okay_action;
    }

    @Override
    protected DialogInterface.OnClickListener getPositiveButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListenerTriggered = true;
                Callback cb = (Callback) getActivity();
                cb.onPositiveButtonClicked(mErrorFlag);
                dismiss();
            }
        };
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_generic_smime_error_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.motorola_generic_smime_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the flag before super builds the dialog; on first creation the value set by
        // newInstance is kept.
        if (savedInstanceState != null) {
            mErrorFlag = savedInstanceState.getInt(ERROR_FLAG_KEY);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ERROR_FLAG_KEY, mErrorFlag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Example: dismissing with the back key sets no flag, so the activity gets
        // onNegativeButtonClicked; after a button click this call is skipped.
        if (!mListenerTriggered) {
            Callback cb = (Callback) getActivity();
            if (cb != null) {
                cb.onNegativeButtonClicked(mErrorFlag);
            }
        }
    }
}
