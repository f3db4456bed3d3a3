package com.motorola.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * A dialog that asks for one line of text and hands it, on OK, to the fragment found by the tag
 * that it was given.
 */
public class EditDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    private static final String HINT = "hint";
    private static final String TEXT = "text";
    private static final String ID = "id";
    private static final String PARENT_TAG = "parentTag";

    /** Told the text that was entered. */
    public interface OnEditTextComplete {
        void onEditTextComplete(String tag, int id, String result);
    }

    /**
     * @param text The text that the field starts with, or null.
     * @param id Handed back to the listener with the text.
     * @param parentTag The tag of the listening fragment.
     */
    public static EditDialogFragment getNewInstance(String title, String hint, String text,
            int id, String parentTag) {
        final EditDialogFragment f = new EditDialogFragment();
        final Bundle b = new Bundle(5);
        b.putString(TITLE, title);
        b.putString(HINT, hint);
        b.putString(TEXT, text);
        b.putInt(ID, id);
        b.putString(PARENT_TAG, parentTag);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        edit.setHint(b.getString(HINT));
        if (savedInstanceState == null && b.getString(TEXT) != null) {
            edit.setText(b.getString(TEXT));
            edit.setSelection(edit.length());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(b.getString(TITLE))
                .setView(edit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String tag = b.getString(PARENT_TAG);
                        final Fragment f = getFragmentManager().findFragmentByTag(tag);
                        if (f instanceof OnEditTextComplete) {
                            ((OnEditTextComplete) f).onEditTextComplete(tag, b.getInt(ID),
                                    edit.getText().toString().trim());
                        }
                    }
                }).create();
    }
}
