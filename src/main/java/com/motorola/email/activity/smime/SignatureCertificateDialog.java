/*
 * Shows verification details for a signed message whose status carries certificate details: a
 * status-specific text followed by the signer certificate's subject and expiration date.
 * onCreateDialog takes the message from the arguments before the base builds the dialog and calls
 * loadData, which starts a background task. The task parses the message's smimeSignature into
 * X.509 certificates and reads information for the first one into mCi, then onDataLoaded on the
 * main thread renders getMessage. If no certificate can be read, the text falls back to the
 * generic signature error plus error details, whatever the status.
 */
package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.mail.R;
import com.android.mail.providers.Message;
import com.motorola.email.CertificateUtilities;
import com.motorola.email.CertificationUtils;
import com.motorola.email.MotorolaCertificateUtilities;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Signed messages already loaded and verified, so it only should display the corresponding
 * message based on success or failure of the verification.
 */
public class SignatureCertificateDialog extends SignatureDetailsDialog {
    /**
     * Stays null when smimeSignature is null or yields no certificates.
     */
    private CertificateUtilities.CertificateInfo mCi = null;
    private LoadCertificateInfo mLoadCertificateTask;
    /**
     * Read from the arguments in onCreateDialog; SignatureDetailsDialog.newInstance replaces this
     * factory's arguments but stores the message under the same key, so it is present either way.
     */
    private Message mMessage;

    private class LoadCertificateInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            CertificateUtilities cu = MotorolaCertificateUtilities.getInstance();
            String signatures = mMessage.smimeSignature;
            if (signatures != null) {
                ArrayList<X509Certificate> certificates = CertificationUtils.convertCertificates(signatures);
                if (certificates != null && certificates.size() != 0) {
                    // Only the first certificate in the parsed list is described.
                    mCi = cu.getCertificateInformation(getActivity(), certificates.get(0));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Called after doInBackground completes, so the write to mCi is visible when
            // getMessage reads it.
            onDataLoaded();
        }
    }

    public static SmimeDetailsDialog newInstance(Message message) {
        SignatureCertificateDialog dialog = new SignatureCertificateDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_MESSAGE, message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needed before super.onCreateDialog, which calls loadData and so starts the task that
        // reads mMessage.
        mMessage = getArguments().getParcelable(BUNDLE_MESSAGE);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected String getMessage() {
        int baseMessage;
        // The status-specific text is used only when certificate details exist. Example:
        // EXPIRED_CERTIFICATE with a readable certificate shows the expired-certificate text, but
        // with mCi null it shows the generic signature error text.
        if (mCi != null) {
            switch (mStatus) {
                case SUCCESS:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_text;
                    break;
                case SUCCESS_ENCRYPTED:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_encryption_text;
                    break;
                case UNKNOWN_AUTHORITY:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_error_unknown_authority_text;
                    break;
                case INVALID_SENDER:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_error_invalid_sender_text;
                    break;
                case EXPIRED_CERTIFICATE:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_error_expired_certificate_text;
                    break;
                default:
                    baseMessage =
                            R.string.motorola_message_view_smime_dialog_signature_error_text;
                    break;
            }
        } else {
            baseMessage = R.string.motorola_message_view_smime_dialog_signature_error_text;
        }

        String message = getActivity().getResources().getString(baseMessage);
        if (mCi != null) {
            switch (mStatus) {
                default:
                    // Falls back to the subject email when the certificate has no common name.
                    message += getString(
                            R.string.motorola_message_view_smime_dialog_details_signature_certificate,
                            mCi.mSubjectCommonName != null ? mCi.mSubjectCommonName : mCi.mSubjectEmail,
                            mCi.mExpirationDate);
                    break;
            }
        } else {
            message += getString(R.string.motorola_message_view_smime_dialog_details_error);
        }

        return message;
    }

    @Override
    protected String getTitle() {
        String title;
        // The title depends only on mStatus: SUCCESS keeps the signature title even when the body
        // shows error details because mCi is null.
        switch (mStatus) {
            case SUCCESS:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_signature_title);
                break;
            case UNKNOWN_AUTHORITY:
            case INVALID_SENDER:
            case EXPIRED_CERTIFICATE:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_signature_error_title);
                break;
            case SUCCESS_ENCRYPTED:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_signature_encryption_title);
                break;
            default:
                title = getActivity().getResources().getString(
                        R.string.motorola_message_view_smime_dialog_signature_error_title);
                break;
        }
        return title;
    }

    @Override
    protected void loadData() {
        mLoadCertificateTask = new LoadCertificateInfo();
        mLoadCertificateTask.execute();
    }

    @Override
    public void onDestroy() {
        // Cancels the background task with interruption; AsyncTask does not run onPostExecute for
        // a cancelled task, so onDataLoaded is not called from it.
        mLoadCertificateTask.cancel(true);
        super.onDestroy();
    }
}
