/*
 * Tells the user that a personal certificate needed for an S/MIME operation is missing, with a
 * single OK button that GenericSmimeErrorDialog wires to onNegativeButtonClicked with mErrorFlag.
 */
package com.motorola.email.activity.smime;

import com.android.mail.R;

/**
 * Dialog shown to notify the user a certificate that is needed for a SMIME operation couldn't be
 * found;
 *
 */
public class InexistentPersonalCertDialog extends GenericSmimeErrorDialog {


    public static InexistentPersonalCertDialog newInstance(int errorFlag) {
        InexistentPersonalCertDialog dialog = new InexistentPersonalCertDialog();
        dialog.mErrorFlag = errorFlag;
        return dialog;
    }

    @Override
    protected int getNegativeButtonTextId() {
        // The only button is the negative one, so acknowledging the dialog reports a negative
        // result.
        return R.string.okay_action;
    }

    @Override
    protected int getPositiveButtonTextId() {
        // Never used because isPositiveButtonEnabled returns false and the base class then skips
        // the positive button.
        return 0;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_unexistent_certificate_error_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.motorola_unexistent_certificate_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        return false;
    }
}
