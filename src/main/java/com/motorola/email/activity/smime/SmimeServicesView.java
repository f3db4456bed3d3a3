/*
 * Shows an S/MIME status button in a message header, picks its icon from the message's smimeFlags,
 * and opens a details dialog when the button is tapped. setMessage and setExpanded decide
 * visibility from the flags and whether the header is expanded, and updateSmimeState turns the
 * flag bits into the two state fields. Each state setter calls updateSection, which recomputes
 * visibility and the icon from both fields. onClick reads the same fields to choose a signature or
 * encryption dialog, converting smimeStatus through convertEncryptionStatus and
 * convertSignatureStatus. onFinishInflate must run before any state setter, because it looks up
 * the button they draw on.
 */
package com.motorola.email.activity.smime;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.mail.R;
import com.android.mail.browse.ConversationViewAdapter;
import com.android.mail.providers.Message;

public class SmimeServicesView extends LinearLayout implements View.OnClickListener {

    public enum SmimeServices {
        SIGNED, ENCRYPTED
    }

    /**
     * FAILED here means the message is signed but the verification bit is not set.
     */
    public enum SmimeSignatureStates {
        UNSIGNED, SIGNED, FAILED
    }

    /**
     * FAILED here means the message is encrypted but the decrypted bit is not set.
     */
    public enum SmimeEncryptionStates {
        UNENCRYPTED, ENCRYPTED, FAILED
    }

    private ImageButton mEncryptSignButton;
    /**
     * Together these two fields pick the button icon and the dialog that onClick opens.
     */
    private SmimeSignatureStates mSignatureState;
    private SmimeEncryptionStates mEncryptionState;
    /**
     * Null until setMessage is called; with null, setExpanded hides the view and clicks do
     * nothing.
     */
    private Message mMessage;

    public SmimeServicesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmimeServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmimeServicesView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This must happen before setEncryptionState or setSignatureState, since updateSection
        // draws on this button.
        mEncryptSignButton = (ImageButton) findViewById(R.id.encrypt_sign);
        mEncryptSignButton.setOnClickListener(this);
        mEncryptSignButton.setClickable(true);
        // Both fields start in the neutral states, which updateSection treats as nothing to show.
        mSignatureState = SmimeSignatureStates.UNSIGNED;
        mEncryptionState = SmimeEncryptionStates.UNENCRYPTED;
    }

    /**
     * Mask 0xc covers both bits, so either one is enough: flags 0x404 give 0x404 & 0xc = 0x4,
     * which is nonzero, so the view is visible. hdr is read only when the message has one of those
     * bits.
     */
    public void setMessage(Message message, ConversationViewAdapter.MessageHeaderItem hdr) {
        mMessage = message;
        // 0x8 = encrypted, 0x4 = signed
        if (mMessage != null
                && (mMessage.smimeFlags & 0xc) != 0
                && hdr.isExpanded()) {
            this.setVisibility(VISIBLE);
            // Reached only with mMessage non-null, which updateSmimeState relies on.
            updateSmimeState();
        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * Set the header part of this View to be expanded or collapsed.
     */
    public void setExpanded(boolean expanded) {
        if (expanded && mMessage != null
                && (mMessage.smimeFlags & 0xc) != 0) {
            this.setVisibility(VISIBLE);
            updateSmimeState();
        } else {
            this.setVisibility(GONE);
        }
    }

    /**
     * Encryption is set before signature, and each setter redraws, so the first redraw pairs the
     * new encryption state with the previous signature state. For example, flags 0x8 without 0x400
     * give FAILED; 0x804 gives UNENCRYPTED and SIGNED.
     */
    private void updateSmimeState() {

        // 0x8 = encrypted, 0x400 = decrypted successfully
        if ((mMessage.smimeFlags & 8) != 0) {
            if ((mMessage.smimeFlags & 0x400) != 0) {
                setEncryptionState(SmimeEncryptionStates.ENCRYPTED);
            } else {
                setEncryptionState(SmimeEncryptionStates.FAILED);
            }
        } else {
            setEncryptionState(SmimeEncryptionStates.UNENCRYPTED);
        }

        // 0x4 = signed, 0x800 = signature verified
        if ((mMessage.smimeFlags & 4) != 0) {
            if ((mMessage.smimeFlags & 0x800) != 0) {
                setSignatureState(SmimeSignatureStates.SIGNED);
            } else {
                setSignatureState(SmimeSignatureStates.FAILED);
            }
        } else {
            setSignatureState(SmimeSignatureStates.UNSIGNED);
        }
    }

    /**
     * Sets the button to be able to be clicked
     * @param clickable
     */
    public void setClickableButton (boolean clickable) {
        mEncryptSignButton.setClickable(clickable);
    }

    public void setEncryptionState(SmimeEncryptionStates enState) {

        mEncryptionState = enState;
        updateSection();
    }

    public void setSignatureState(SmimeSignatureStates signState) {

        mSignatureState = signState;
        updateSection();
    }

    /**
     * With both states neutral the view is hidden and the icon is left unchanged, because that
     * case sets no image.
     */
    private void updateSection() {

        boolean visible = mEncryptionState != SmimeEncryptionStates.UNENCRYPTED
                | mSignatureState != SmimeSignatureStates.UNSIGNED;

        setVisibility(visible ? VISIBLE : GONE);

        /** Picks the image to be shown*/
        if (mSignatureState == SmimeSignatureStates.UNSIGNED) {
            switch (mEncryptionState) {
                case UNENCRYPTED:
                    break;
                case ENCRYPTED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encrypted_light);
                    break;
                case FAILED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encryption_error_light);
                    break;
            }
        } else if (mSignatureState == SmimeSignatureStates.SIGNED) {
            switch (mEncryptionState) {
                case UNENCRYPTED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_signature_light);
                    break;
                case ENCRYPTED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encrypted_signature_light);
                    break;
                case FAILED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encrypted_signature_error_light);
                    break;
            }
        } else {
            // Signing error
            switch (mEncryptionState) {
                case UNENCRYPTED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_signature_error_light);
                    break;
                case ENCRYPTED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encrypted_signature_error_light);
                    break;
                case FAILED:
                    mEncryptSignButton.setImageResource(R.drawable.ic_encrypted_signature_error_light);
                    break;
            }
        }
    }

    /**
     * A signed message, even if it is also encrypted, opens the signature dialog, which folds the
     * encryption outcome into its status. Encryption alone opens the encryption dialog with a
     * converted status, and neither opens the no-argument encryption dialog.
     */
    @Override
    public void onClick(View v) {
        // Only for messages that are not drafts
        if (mMessage != null && mMessage.draftType == 0) {
            Context context = getContext();
            // The dialog needs an Activity's fragment manager, so any other context ignores the
            // click.
            if (context instanceof Activity) {
                SmimeDetailsDialog newFragment;
                if (mSignatureState != SmimeSignatureStates.UNSIGNED) {
                    newFragment = SignatureDetailsDialog.newInstance(
                            convertSignatureStatus(mEncryptionState), mMessage);
                } else if (mEncryptionState != SmimeEncryptionStates.UNENCRYPTED) {
                    newFragment = EncryptionDetailsDialog.newInstance(
                            convertEncryptionStatus(), mMessage);
                } else {
                    newFragment = EncryptionDetailsDialog.newInstance();
                }
                newFragment.show(((Activity) context).getFragmentManager(), "SmimeDetailsDialog");
            }
        }
    }

    /**
     * Any other smimeStatus is reported as SUCCESS when the message was decrypted, else as
     * GENERAL_ERROR.
     */
    EncryptionDetailsDialog.EncryptionStatus convertEncryptionStatus() {
        // Status 6 gives NO_PRIVATE_KEY whatever the flags say, while a status such as 0 with
        // FAILED encryption gives GENERAL_ERROR.
        switch (mMessage.smimeStatus) {
            case 6:
                return EncryptionDetailsDialog.EncryptionStatus.NO_PRIVATE_KEY;
            case 3:
                return EncryptionDetailsDialog.EncryptionStatus.GENERAL_ERROR;
            default:
                return mEncryptionState == SmimeEncryptionStates.FAILED
                        ? EncryptionDetailsDialog.EncryptionStatus.GENERAL_ERROR
                        : EncryptionDetailsDialog.EncryptionStatus.SUCCESS;
        }
    }

    /**
     * Status 7, or a signature not verified, overrides the encryption state. Otherwise the result
     * is SUCCESS_ENCRYPTED only when the message is encrypted and its status maps to encryption
     * SUCCESS.
     */
    SignatureDetailsDialog.SignatureStatus convertSignatureStatus(SmimeEncryptionStates encryptionStatus) {
        switch (mMessage.smimeStatus) {
            case 7:
                return SignatureDetailsDialog.SignatureStatus.GENERAL_ERROR;
            default:
                if (mSignatureState == SmimeSignatureStates.FAILED) {
                    return SignatureDetailsDialog.SignatureStatus.GENERAL_ERROR;
                }
                // The argument gates this branch, and convertEncryptionStatus reads the field;
                // onClick passes the field itself. An encrypted, decrypted message with status 0
                // gives SUCCESS_ENCRYPTED, but with status 6 it falls through to SUCCESS.
                if (encryptionStatus != SmimeEncryptionStates.UNENCRYPTED
                        && convertEncryptionStatus()
                        == EncryptionDetailsDialog.EncryptionStatus.SUCCESS) {
                    return SignatureDetailsDialog.SignatureStatus.SUCCESS_ENCRYPTED;
                }
                return SignatureDetailsDialog.SignatureStatus.SUCCESS;
        }
    }
}
