/*
 * Shows a fixed title and a status-specific error text for encrypted messages whose S/MIME
 * processing failed. The status is not taken from the factory argument; mStatus is read in
 * EncryptionDetailsDialog.onCreateDialog from the arguments bundle that
 * EncryptionDetailsDialog.newInstance attaches after creating this instance.
 */
package com.motorola.email.activity.smime;

import com.android.mail.R;

/**
 * Implementation of {@link EncryptionDetailsDialog} for failed encrypted messages.
 */
public class EncryptionMessageDialog extends EncryptionDetailsDialog {
    /**
     * Returns a bare instance; EncryptionDetailsDialog.newInstance then sets the arguments
     * carrying the status and message.
     */
    public static SmimeDetailsDialog newInstance(EncryptionStatus status) {
        return new EncryptionMessageDialog();
    }

    @Override
    protected String getMessage() {
        String message;
        switch (mStatus) {
            case NO_PRIVATE_KEY:
                message = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_no_private_key_text);
                break;
            case PROTOCOL_NOT_SUPPORTED:
                message = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_unknown_protocol_text);
                break;
            case GENERAL_ERROR:
                message = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_general_text);
                break;
            case COMPRESSED_MESSAGE:
                message = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_compressed_text);
                break;
            // SUCCESS and UNKNOWN are not routed here by EncryptionDetailsDialog.newInstance, but
            // they share the generic error text with any other value.
            case SUCCESS:
            case UNKNOWN:
            default:
                message = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_text);
                break;
        }
        return message;
    }

    @Override
    protected String getTitle() {
        String title;
        switch (mStatus) {
            case SUCCESS:
            case UNKNOWN:
            case NO_PRIVATE_KEY:
            case PROTOCOL_NOT_SUPPORTED:
            case GENERAL_ERROR:
            case COMPRESSED_MESSAGE:
            // Every status yields the same error title.
            default:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_encryption_error_title);
                break;
        }
        return title;
    }
}
