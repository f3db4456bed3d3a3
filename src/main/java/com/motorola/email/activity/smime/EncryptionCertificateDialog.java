/*
 * Shows the success details for an encrypted message: the fixed encryption text followed by the
 * name and expiry date of the account's personal certificate. onCreateDialog reads the message
 * from the arguments before the base class builds the dialog, because the base then calls
 * loadData, which starts a background task. The task resolves the message's account, looks up the
 * certificate by the account's alias into mPci, and then calls onDataLoaded on the main thread so
 * getMessage can render the result.
 */
package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.mail.R;
import com.android.mail.providers.Account;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.motorola.email.CertificateUtilities;
import com.motorola.email.MotorolaCertificateUtilities;

/**
 * Implementation of {@link EncryptionDetailsDialog} for encrypted messages shown when a SMIME
 * operation is successful.
 */
public class EncryptionCertificateDialog extends EncryptionDetailsDialog {
    /**
     * Left null when the account or certificate can't be resolved; getMessage then appends the
     * error details instead of certificate details.
     */
    private CertificateUtilities.PersonalCertificateInfo mPci = null;
    private LoadCertificateInfoTask mLoadCertificateTask;
    private Message mMessage;

    private class LoadCertificateInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // The task may run after the fragment has detached; with no activity there is no
            // content resolver, so mPci stays null.
            if (getActivity() != null) {
                Account account = null;
                Cursor accountCursor = null;
                try {
                    accountCursor = getActivity().getContentResolver().query(
                            mMessage.accountUri, UIProvider.ACCOUNTS_PROJECTION, null, null, null);
                    // Only the first row is used; a null or empty cursor leaves account null, as
                    // does any exception thrown by the query.
                    if (accountCursor != null && accountCursor.moveToFirst()) {
                        account = Account.builder().buildFrom(accountCursor);
                    }
                } catch (Exception e) {
                    // The account could not be loaded; the error text is shown instead.
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                }
                if (account != null) {
                    CertificateUtilities cu = MotorolaCertificateUtilities.getInstance();
                    mPci = cu.getPersonalCertificateInformation(getActivity(),
                            account.settings.certAlias);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground finishes, so mPci is fully written
            // before onDataLoaded reads it through getMessage.
            onDataLoaded();
        }
    }

    public static SmimeDetailsDialog newInstance(Message message) {
        EncryptionCertificateDialog dialog = new EncryptionCertificateDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_MESSAGE, message);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before super.onCreateDialog, since the base class calls loadData there and
        // the task reads mMessage.accountUri.
        mMessage = getArguments().getParcelable(BUNDLE_MESSAGE);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected String getMessage() {
        String message =
                getString(R.string.motorola_message_view_smime_dialog_encryption_text);
        switch (mStatus) {
            default:
                // Example: a certificate with a null common name shows its email address together
                // with its expiration date.
                if (mPci != null) {
                    message += getString(
                            R.string.motorola_message_view_smime_dialog_details_encryption_certificate,
                            mPci.mCommonName != null ? mPci.mCommonName : mPci.mEmail,
                            mPci.mExpirationDate);
                } else {
                    message += getString(R.string.motorola_message_view_smime_dialog_details_error);
                }
                break;
        }
        return message;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_message_view_smime_dialog_encryption_title);
    }

    @Override
    protected void loadData() {
        mLoadCertificateTask = new LoadCertificateInfoTask();
        mLoadCertificateTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
