/*
 * Shows an alert listing recipient addresses that have no certificate, and passes the user's OK or
 * Cancel choice, with the error flag, to the host Activity cast to Callback. newInstance stores
 * the list and flag directly on the fragment. onSaveInstanceState writes the list to the saved
 * state, and onCreateDialog reads it back before building the dialog. The address text is filled
 * in only after the dialog is shown, because that is when its layout exists.
 */
package com.motorola.email.activity.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.mail.R;

import java.util.ArrayList;
import java.util.Iterator;

public class UnavailableRecipientsCertificatesDialog extends GenericSmimeErrorDialog {

    /**
     * Bundle key under which the address list is kept across recreation.
     */
    private static final String KEY_EMAILS_WITHOUT_CERTIFICATE = "emails_wo_certificate";

    private ArrayList<String> mEmailsWithoutCertificate;

    /**
     * The list and flag go into fields, not into the arguments Bundle, which stays empty.
     */
    public static UnavailableRecipientsCertificatesDialog newInstance(int errorFlag, ArrayList<String> emailsWOCertificate) {
        UnavailableRecipientsCertificatesDialog f = new UnavailableRecipientsCertificatesDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        f.mEmailsWithoutCertificate = emailsWOCertificate;
        f.mErrorFlag = errorFlag;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A recreated fragment starts with a null list, so the saved copy replaces it here.
        if (savedInstanceState != null) {
            this.mEmailsWithoutCertificate =
                    savedInstanceState.getStringArrayList(KEY_EMAILS_WITHOUT_CERTIFICATE);
        }

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(
                        R.string.motorola_unavailable_recipients_certificates_title));
        builder.setNegativeButton(R.string.cancel_action , new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                UnavailableRecipientsCertificatesDialog.this.dismiss();
                // Each button dismisses first and then reports mErrorFlag. The host Activity must
                // implement Callback, or this cast throws ClassCastException.
                Callback cb = (Callback) getActivity();
                cb.onNegativeButtonClicked(mErrorFlag);
            }
        });
        builder.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnavailableRecipientsCertificatesDialog.this.dismiss();
                Callback cb = (Callback) getActivity();
                cb.onPositiveButtonClicked(mErrorFlag);
            }
        });

        builder.setView(initView());
        // builder.show() displays the dialog and inflates the custom view, so the address TextView
        // can be found and filled before the dialog is returned.
        AlertDialog dialog = builder.show();
        final TextView emailsView = (TextView) dialog.findViewById(R.id.dialog_emails);
        emailsView.setText(getEmailListToShow());
        return dialog;
    }

    private View initView() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        return factory.inflate(R.layout.motorola_unavailable_recipients_certificates_dialog, null);
    }

    /**
     * Puts a comma and newline between entries but none after the last: [a, b, c] gives "a, \nb,
     * \nc", and an empty list gives an empty string.
     */
    private String getEmailListToShow() {

        final Iterator<String> iter = this.mEmailsWithoutCertificate.iterator();
        final StringBuilder strBuider = new StringBuilder();

        while (iter.hasNext()){
            final String email = iter.next();
            strBuider.append(email);
            if (iter.hasNext()){
                strBuider.append(", \n");
            }
        }

        return strBuider.toString();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keep the list of addresses across recreation
        outState.putStringArrayList(KEY_EMAILS_WITHOUT_CERTIFICATE, this.mEmailsWithoutCertificate);
    }
}
