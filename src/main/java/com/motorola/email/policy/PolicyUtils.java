/*
 * Checks an account against the local email policy switches, and builds warning text for the user
 * from an Exchange policy's restriction fields. checkAccountRestrictedByPolicy reads the switches
 * stored through EmailDPM and throws a MessagingException when the account type is blocked. The
 * two string builders read only the Policy object and localized resources.
 */
package com.motorola.email.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.mail.utils.LogUtils;
import com.motorola.email.R;
import com.motorola.email.mmi.epm.EmailDPM;
import com.motorola.emailcommon.ConfigUtils;

public final class PolicyUtils {
    private static final String TAG = "PolicyUtils";

    public static void checkAccountRestrictedByPolicy(Context context,
            Account account, Policy policy) throws MessagingException {

        final EmailDPM edpm = EmailDPM.getInstance(context);
        final String protocol = account.getProtocol(context);
        // Protocols are matched against localized resource strings. An account that matches none
        // of the three is neither POP/IMAP nor EAS, and is treated like any other non-EAS account.
        final boolean isPopImapAccount = TextUtils
                .equals(context.getString(R.string.protocol_pop3), protocol)
                || TextUtils.equals(context.getString(R.string.protocol_imap), protocol);
        final boolean isEasAccount = TextUtils
                .equals(context.getString(R.string.protocol_eas), protocol);

        // The POP/IMAP switch is checked first and applies only to POP/IMAP accounts. When it
        // blocks, the consumer-email switch is not consulted, so the error is POP_IMAP_NOT_ALLOWED
        // even when both switches are off.
        if (!edpm.isPopImapAllowed() && isPopImapAccount) {
            throw new MessagingException(MessagingException.POP_IMAP_NOT_ALLOWED);
        } else if (!edpm.isConsumerEmailAllowed()) {
            LogUtils.d(TAG, "checkAccountRestrictions : "
                                    + "Consumer email not allowed. isEasAccount = " + isEasAccount + " policy = "
                                    + policy);
            // With consumer email off, each non-EAS account is rejected, and an EAS account passes
            // only when a policy is given. An EAS account with a null policy gets the same
            // CONSUMER_EMAIL_NOT_ALLOWED error.
            if (!isEasAccount) {
                throw new MessagingException(MessagingException.CONSUMER_EMAIL_NOT_ALLOWED);
            } else if (policy == null) {
                throw new MessagingException(MessagingException.CONSUMER_EMAIL_NOT_ALLOWED);
            }
        }
    }

    /**
     * Returns an empty string unless the policy is non-null and the detailed-warning setting is
     * on. Each active restriction adds a line that starts with a blank line and a dash, and a
     * trailing blank line follows if any line was added. A policy with only mDontAllowWiFi set
     * yields "\n\n - " plus the Wi-Fi text plus "\n\n".
     */
    public static String getPolicyRequiredWarningMsg(Context context, Policy policy) {
        String msg = "";
        LogUtils.d(TAG, "Account Policy = " + policy);
        if (policy != null
                && ConfigUtils.showPolicyRestrictionsDetailedWarningMsg()) {
            StringBuilder detailsMsg = new StringBuilder();
            final String restrictedAccountTypesStr = getRestrictedAccountTypesString(
                    context, policy);
            LogUtils.d(TAG, "Account types restricted : "
                            + restrictedAccountTypesStr);
            if (!TextUtils.isEmpty(restrictedAccountTypesStr)) {
                detailsMsg.append("\n\n - ")
                        .append(context
                                .getString(
                                        com.motorola.email.R.string.motorola_account_types_not_allowed_removal_warning_message_fmt,
                                        restrictedAccountTypesStr));
            }
            if (policy.mRequireManualSyncWhenRoaming) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_sync_roaming));
            }
            if (policy.mDontAllowInternetSharing) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_internet_sharing));
            }
            if (policy.mDontAllowStorageCard) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_storage_card));
            }
            if (policy.mDontAllowWiFi) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_wifi));
            }
            if (policy.mDontAllowTextMessaging) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_text_messaging));
            }
            if (policy.mDontAllowBrowser) {
                detailsMsg.append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_browser));
            }
            // Bluetooth is listed as restricted for any mAllowBluetooth value below 2, so both 0
            // and 1 add the line.
            if (policy.mAllowBluetooth < 2) {
                detailsMsg
                        .append("\n\n - ")
                        .append(context
                                .getString(com.motorola.email.R.string.motorola_restricted_account_type_bluetooth));
            }
            if (detailsMsg.length() > 0) {
                detailsMsg.append("\n\n");
            }
            msg = detailsMsg.toString();
        }
        return msg;
    }

    /**
     * The policy must be non-null, since its fields are read directly. Disallowing consumer email
     * adds both the consumer-email and POP/IMAP labels, joined by a comma, while
     * mDontAllowPop3Imap alone adds only the POP/IMAP label. With both flags off the result is
     * empty, and getPolicyRequiredWarningMsg then leaves out the account-types line.
     */
    public static String getRestrictedAccountTypesString(Context context, Policy policy) {
        StringBuilder restrictedAccountTypesStringBuilder = new StringBuilder();
        int count = 0;
        if (policy.mDontAllowConsumerEmail) {
            if (count > 0) {
                restrictedAccountTypesStringBuilder.append(", ");
            }
            restrictedAccountTypesStringBuilder.append(context
                    .getString(com.motorola.email.R.string.motorola_restricted_account_type_consumer_email));
            count++;
        }
        if (policy.mDontAllowPop3Imap || policy.mDontAllowConsumerEmail) {
            if (count > 0) {
                restrictedAccountTypesStringBuilder.append(", ");
            }
            restrictedAccountTypesStringBuilder.append(context
                    .getString(com.motorola.email.R.string.motorola_restricted_account_type_pop_imap));
            count++;
        }
        return restrictedAccountTypesStringBuilder.toString();
    }
}
