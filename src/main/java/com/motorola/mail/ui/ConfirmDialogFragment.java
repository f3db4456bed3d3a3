/*
 * Asks the user a yes/no question and routes the answer back. A Builder stores the title, message,
 * op code and listener tag in the fragment's arguments. The dialog's buttons later read them back,
 * look up the listening fragment by tag and report whether OK was pressed. Because only strings
 * and ints are kept, the question survives the fragment being recreated.
 */
package com.motorola.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A yes/no question whose answer goes to the fragment found by the tag that it was given.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    /**
     * Handed back unchanged so that one listener can tell its questions apart. It is 0 when
     * setOpCode is never called.
     */
    private static final String OP_CODE = "op_code";
    private static final String PARENT_TAG = "parentTag";

    /** Told whether the question was answered with OK. */
    public interface OnConfirmedListener {
        void onConfirmed(String tag, int id, boolean isPositive);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read inside onClick rather than captured as values, and they outlive
        // recreation of the fragment.
        final Bundle b = getArguments();
        final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up when a button is clicked, not when the dialog is
                // created, so a listener recreated since then is still found.
                final String tag = b.getString(PARENT_TAG);
                final Fragment f = getFragmentManager().findFragmentByTag(tag);
                // When no fragment has the tag, or that fragment is not a listener, the answer is
                // dropped without error.
                if (f instanceof OnConfirmedListener) {
                    ((OnConfirmedListener) f).onConfirmed(tag, b.getInt(OP_CODE),
                            which == DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        // Both buttons share one listener, which tells them apart only by checking for
        // BUTTON_POSITIVE. Cancel therefore reports false.
        return new AlertDialog.Builder(getActivity())
                .setTitle(b.getString(TITLE))
                .setMessage(b.getString(MESSAGE))
                .setNegativeButton(android.R.string.cancel, answer)
                .setPositiveButton(android.R.string.ok, answer)
                .create();
    }

    public static final class Builder {
        private final Bundle mArgs = new Bundle(4);

        /** @param parentFragmentTag The tag of the listening fragment. */
        public Builder(String parentFragmentTag) {
            mArgs.putString(PARENT_TAG, parentFragmentTag);
        }

        public Builder setOpCode(int opCode) {
            mArgs.putInt(OP_CODE, opCode);
            return this;
        }

        public Builder setTitle(String title) {
            mArgs.putString(TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            mArgs.putString(MESSAGE, message);
            return this;
        }

        public ConfirmDialogFragment build() {
            final ConfirmDialogFragment f = new ConfirmDialogFragment();
            f.setArguments(mArgs);
            return f;
        }
    }
}
