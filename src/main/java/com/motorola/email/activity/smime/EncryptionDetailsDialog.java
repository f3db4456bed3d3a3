package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

import com.android.mail.providers.Message;

/**
 * Dialogs to show details for secure operations on encrypted mails.
 *
 */
public class EncryptionDetailsDialog extends SmimeDetailsDialog {
    /**
     * Enum to describe the actual status of the smime operation of a message.
     *
     */
    public static enum EncryptionStatus {
        /**
         * newInstance maps each status to a dialog class: failures, SUCCESS, and anything else
         * such as UNKNOWN.
         */
        UNKNOWN, SUCCESS,
        NO_PRIVATE_KEY,
        PROTOCOL_NOT_SUPPORTED,
        GENERAL_ERROR,
        COMPRESSED_MESSAGE
    }

    private static final String BUNDLE_STATUS = "status";
    /**
     * The same key is used by the subclass factories, whose arguments are replaced below anyway.
     */
    protected static final String BUNDLE_MESSAGE = "message";

    protected EncryptionStatus mStatus = EncryptionStatus.UNKNOWN;

    /**
     * Create the correct instance of {@link SmimeDetailsDialog} depending on the actual
     * encryption status of the message.
     *
     * @param status EncryptionStatus of the message.
     * @param message The message that the dialog is describing.
     * @return A correctly initialized SmimeDetailsDialog
     */
    public static SmimeDetailsDialog newInstance(EncryptionStatus status, Message message) {
        SmimeDetailsDialog smimeDetialsDialog;
        // Failure statuses get a fixed-text dialog and SUCCESS gets the certificate details
        // dialog. UNKNOWN falls to the plain base dialog.
        switch (status) {
            case NO_PRIVATE_KEY:
            case PROTOCOL_NOT_SUPPORTED:
            case GENERAL_ERROR:
            case COMPRESSED_MESSAGE:
                smimeDetialsDialog = EncryptionMessageDialog.newInstance(status);
                break;
            case SUCCESS:
                smimeDetialsDialog = EncryptionCertificateDialog.newInstance(message);
                break;
            default:
                smimeDetialsDialog = SmimeDetailsDialog.newInstance();
                break;
        }
        // This replaces any arguments the chosen factory set, so every variant carries both the
        // message and the status.
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_MESSAGE, message);
        bundle.putSerializable(BUNDLE_STATUS, status);
        smimeDetialsDialog.setArguments(bundle);

        return smimeDetialsDialog;
    }

    /**
     * Method inherited from {@link DialogFragment} that loads the correct state when creating the
     * Dialog.
     *
     * @param savedInstanceState Bundle containing the current state of the dialog.
     * @return A new dialog instance.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The status comes from the arguments so it survives recreation. It must be set before
        // super, which builds the title and text.
        mStatus = (EncryptionStatus) getArguments().getSerializable(BUNDLE_STATUS);
        return super.onCreateDialog(savedInstanceState);
    }
}
