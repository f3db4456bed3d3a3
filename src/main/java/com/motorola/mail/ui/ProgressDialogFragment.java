package com.motorola.mail.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * A modal dialog box that shows a progress indicator, and an optional title and message.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * A command can be optionally associated with the fragment using this character array (string
     * name).
     *
     * @see #getArguments()
     */
    public static final String OP_CODE = "op_code";

    /**
     * Predefined title to be displayed on the fragment.
     * A string value from the resources is expected.
     *
     * @see #getArguments()
     */
    public static final String TITLE = "title";

    /**
     * Predefined message to be displayed on the fragment.
     * A string value from the resources is expected.
     *
     * @see #getArguments()
     */
    public static final String MESSAGE = "message";

    /**
     * Unique tag/identifier of an existing parent fragment (i.e.: unique TAG value passed to the
     * {@link FragmentManager#findFragmentByTag(String)} method).
     *
     * @see #getArguments()
     */
    public static final String PARENT_TAG = "parentTag";

    /**
     * Listeners are expected to implement this interface and adjust their UI state accordingly.
     */
    public interface OnProgressDialogListener {

        /**
         * Called when the dialog is cancelled (e.g.: the back button was pressed); if the host
         * activity needs to adjust its UI to this event, it should implement this method, and be
         * notified when something like that happens.
         *
         * @param parentTag The tag of the parent dialog if any.
         * @param opCode The association value.
         */
        public void onProgressDialogCancelled(String parentTag, int opCode);
    }

    private String mParentTag;
    private int mOpCode;
    private OnProgressDialogListener mProgressListener;

    public ProgressDialogFragment() {
        // EMPTY
    }

    /**
     * Picks up the host activity as listener if it implements {@link OnProgressDialogListener}.
     *
     * @param activity Current activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only set when the host activity implements the interface. Otherwise it
        // stays null and a back-press dismisses the dialog without reporting anything.
        if (activity instanceof OnProgressDialogListener) {
            mProgressListener = (OnProgressDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            final String title = bundle.getString(TITLE);
            if (title != null) {
                dialog.setTitle(title);
            }
            String message = bundle.getString(MESSAGE);
            if (message != null) {
                dialog.setMessage(message);
            }
            // Parent tag and op code are re-read from the arguments each time the dialog is
            // created. Without arguments, the tag stays null and the op code stays 0, which is
            // also what getInt returns for a missing key.
            mParentTag = bundle.getString(PARENT_TAG);
            mOpCode = bundle.getInt(OP_CODE);
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // BACK both dismisses the fragment and notifies the listener with the stored tag
                // and op code. All other keys pass through untouched.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        if (mProgressListener != null) {
                            mProgressListener.onProgressDialogCancelled(mParentTag, mOpCode);
                        }
                }
                // Returning false leaves the event unconsumed, so the dialog's own key handling
                // still runs after this listener.
                return false;
            }
        });
        return dialog;
    }

    /**
     * Builder instances are recommended to be used to create and customize an instance of this
     * fragment.
     */
    public static final class Builder {
        private String mParentTag;
        private int mOpCode;
        private String mTitle;
        private String mMessage;

        /**
         * Explicit type constructor
         *
         * @param parentFragmentTag Tag used in
         *                          {@link FragmentManager#findFragmentByTag(String)}.
         */
        public Builder(String parentFragmentTag) {
            mParentTag = parentFragmentTag;
        }

        public Builder setOpCode(int opCode) {
            mOpCode = opCode;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Creates a new instance of {@link ProgressDialogFragment} with the previously defined
         * parameters.
         *
         * @return Instance of the fragment ready to be added.
         */
        public ProgressDialogFragment build() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            // The capacity of 4 covers the most keys this builder can store: parent tag, op code,
            // title and message.
            Bundle argumentBundle = new Bundle(4);
            // The parent tag and op code are always stored, even when the tag is null or the op
            // code was never set (0). Title and message are added only when present, so
            // onCreateDialog leaves them unset.
            argumentBundle.putString(PARENT_TAG, mParentTag);
            argumentBundle.putInt(OP_CODE, mOpCode);
            if (mTitle != null) {
                argumentBundle.putString(TITLE, mTitle);
            }
            if (mMessage != null) {
                argumentBundle.putString(MESSAGE, mMessage);
            }
            fragment.setArguments(argumentBundle);
            return fragment;
        }
    }
    
    /**
     * Called when the dialog is cancelled; dismisses the fragment.
     * 
     * @param dialog
     *            Current dialog instance.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing here removes the fragment itself, not just its dialog, when the dialog is
        // cancelled.
        this.dismiss();
    }
}
