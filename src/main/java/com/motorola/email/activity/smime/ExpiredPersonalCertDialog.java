/*
 * Asks the user to respond to an expired personal certificate, with Cancel and OK buttons whose
 * clicks reach the hosting activity's Callback with mErrorFlag through the listeners inherited
 * from GenericSmimeErrorDialog.
 */
package com.motorola.email.activity.smime;

import com.android.mail.R;

/**
 * Dialog shown to notify the user that the certificate has expired.
 *
 */
public class ExpiredPersonalCertDialog extends GenericSmimeErrorDialog {


    /**
     * The flag is stored in the field rather than in the arguments; GenericSmimeErrorDialog saves
     * and restores it when the fragment is recreated.
     */
    public static ExpiredPersonalCertDialog newInstance(int errorFlag) {
        ExpiredPersonalCertDialog dialog = new ExpiredPersonalCertDialog();
        dialog.mErrorFlag = errorFlag;
        return dialog;
    }

    @Override
    protected int getNegativeButtonTextId() {
        return R.string.cancel_action;
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.okay_action;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_expired_certificate_error_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.motorola_expired_certificate_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        return true;
    }
}
