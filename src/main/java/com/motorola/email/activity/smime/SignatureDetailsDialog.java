package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

import com.android.mail.providers.Message;

/**
 * Dialogs to show details for secure operations on signed mails.
 *
 */
public class SignatureDetailsDialog extends SmimeDetailsDialog {
    /**
     * Enum to describe the actual status of the smime operation of a message.
     *
     */
    public static enum SignatureStatus {
        /**
         * newInstance maps each status to a dialog class. UNKNOWN and unmapped values get the
         * plain base dialog.
         */
        UNKNOWN,
        SUCCESS,
        SUCCESS_ENCRYPTED,
        MODIFIED_CONTENT,
        EXPIRED_CERTIFICATE,
        INVALID_SENDER,
        UNKNOWN_AUTHORITY,
        GENERAL_ERROR
    }

    private static final String BUNDLE_STATUS = "status";
    protected static final String BUNDLE_MESSAGE = "message";

    protected SignatureStatus mStatus = SignatureStatus.UNKNOWN;

    /**
     * Create the correct instance of {@link SmimeDetailsDialog} depending on the actual
     * signature status of the message.
     *
     * @param status SignatureStatus of the message.
     * @return A correctly initialized SmimeDetailsDialog
     */
    public static SmimeDetailsDialog newInstance(SignatureStatus status, Message message) {
        SmimeDetailsDialog smimeDetialsDialog;
        // Statuses that need certificate details get SignatureCertificateDialog, and the two
        // failures with fixed text get SignatureMessageDialog.
        switch (status) {
            case SUCCESS:
            case SUCCESS_ENCRYPTED:
            case EXPIRED_CERTIFICATE:
            case INVALID_SENDER:
            case UNKNOWN_AUTHORITY:
                smimeDetialsDialog = SignatureCertificateDialog.newInstance(message);
                break;
            case MODIFIED_CONTENT:
            case GENERAL_ERROR:
                smimeDetialsDialog = SignatureMessageDialog.newInstance(status);
                break;
            default:
                smimeDetialsDialog = SmimeDetailsDialog.newInstance();
                break;
        }
        // This replaces any arguments the chosen factory set, so every variant carries both the
        // status and the message.
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_STATUS, status);
        bundle.putParcelable(BUNDLE_MESSAGE, message);
        smimeDetialsDialog.setArguments(bundle);

        return smimeDetialsDialog;
    }

    /**
     * Builds the plain base dialog with empty arguments, the same as
     * SmimeDetailsDialog.newInstance.
     */
    public static SmimeDetailsDialog newInstance() {
        SmimeDetailsDialog dialog = new SmimeDetailsDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The status comes from the arguments so it survives recreation. It must be set before
        // super, which builds the title and text.
        mStatus = (SignatureStatus) getArguments().getSerializable(BUNDLE_STATUS);
        return super.onCreateDialog(savedInstanceState);
    }
}
