/*
 * Shows a fixed error title and a status-specific text for signed messages whose verification
 * failed outright, with no certificate details. As with the encryption variant, mStatus comes from
 * the arguments attached by SignatureDetailsDialog.newInstance, not from the factory parameter.
 */
package com.motorola.email.activity.smime;

import com.android.mail.R;

/**
 * Implementation of {@link SignatureDetailsDialog} for failed signed messages.
 */
public class SignatureMessageDialog extends SignatureDetailsDialog {
    /**
     * Returns a bare instance; the arguments set by the caller supply the status.
     */
    public static SmimeDetailsDialog newInstance(SignatureStatus status) {
        return new SignatureMessageDialog();
    }

    @Override
    protected String getMessage() {
        int baseMessage;
        switch (mStatus) {
            case MODIFIED_CONTENT:
                baseMessage =
                        R.string.motorola_message_view_smime_dialog_signature_error_modified_content_text;
                break;
            case GENERAL_ERROR:
                baseMessage =
                        R.string.motorola_message_view_smime_dialog_signature_error_general_text;
                break;
            // Statuses not routed here, such as SUCCESS, get the generic signature error text.
            default:
                baseMessage = R.string.motorola_message_view_smime_dialog_signature_error_text;
                break;
        }

        return getActivity().getResources().getString(baseMessage);
    }

    @Override
    protected String getTitle() {
        String title;
        switch (mStatus) {
            case GENERAL_ERROR:
            case MODIFIED_CONTENT:
            default:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_signature_error_title);
                break;
        }
        return title;
    }
}
