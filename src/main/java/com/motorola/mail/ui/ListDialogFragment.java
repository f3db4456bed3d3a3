/*
 * Shows a single-choice list. The Builder stores the entries, the preselected position, the title,
 * a dialog id and the listener's tag in the arguments. A tap looks up the listener by tag, passes
 * it the tapped position with the dialog id, and closes the dialog. Cancel closes the dialog
 * without calling anything.
 */
package com.motorola.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A single-choice list whose picked position goes to the fragment found by the tag that it was
 * given.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String ENTRIES = "entries";
    private static final String CHECKED = "checked";
    /**
     * Lets one listener tell several lists apart. It is 0 when setDialogId is never called.
     */
    private static final String DIALOG_ID = "dialogId";
    private static final String PARENT_TAG = "parentTag";

    /** Told the position that was picked. */
    public interface OnDialogListItemClickListener {
        void onListItemClick(String tag, int dialogId, int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(b.getString(TITLE))
                .setSingleChoiceItems(b.getCharSequenceArray(ENTRIES), b.getInt(CHECKED),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String tag = b.getString(PARENT_TAG);
                                final Fragment f = getFragmentManager().findFragmentByTag(tag);
                                // When no fragment has the tag, or that fragment is not a
                                // listener, the tap is dropped, but the dialog still closes.
                                if (f instanceof OnDialogListItemClickListener) {
                                    ((OnDialogListItemClickListener) f).onListItemClick(tag,
                                            b.getInt(DIALOG_ID), which);
                                }
                                // Single-choice items do not close the dialog themselves, so it
                                // closes here after each tap.
                                dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static final class Builder {
        /**
         * Holds the five argument keys. TITLE stays absent unless setTitle is called, and the
         * dialog then shows no title.
         */
        private final Bundle mArgs = new Bundle(5);

        /**
         * @param parentFragmentTag The tag of the listening fragment.
         * @param checked The position shown as chosen.
         */
        public Builder(String parentFragmentTag, CharSequence[] entries, int checked) {
            // The tag, the entries and the preselected position are required, so the constructor
            // takes them; the other values are optional setters.
            mArgs.putString(PARENT_TAG, parentFragmentTag);
            mArgs.putCharSequenceArray(ENTRIES, entries);
            mArgs.putInt(CHECKED, checked);
        }

        public Builder setTitle(String title) {
            mArgs.putString(TITLE, title);
            return this;
        }

        /** Handed back to the listener with the position. */
        public Builder setDialogId(int dialogId) {
            mArgs.putInt(DIALOG_ID, dialogId);
            return this;
        }

        public ListDialogFragment build() {
            final ListDialogFragment f = new ListDialogFragment();
            f.setArguments(mArgs);
            return f;
        }
    }
}
