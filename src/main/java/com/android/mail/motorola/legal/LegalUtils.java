package com.android.mail.motorola.legal;

import com.android.mail.motorola.EmailConfig;
import com.android.mail.providers.Account;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Message;
import com.android.mail.utils.MimeType;

import java.util.List;

/**
 *  Implements some Legal Utilities for determining if certain features are
 *  enabled/disabled or a represented generally by an account or message.
 */
public class LegalUtils{

    private static final String ACCOUNT_TYPE_EXCHANGE = "com.android.exchange";


    /**
     * @param account the Account
     * @param message the message to check for meeting invite
     * @return true if calendar forwarding is disabled for the user based on the account
     * and message types, i.e. for meeting invites on Exchange accounts.
     */
    public static boolean isCalendarForwardingDisabled(Account account, Message message) {
        // Null checks come first so account.type is never read from a null account; calling
        // equalsIgnoreCase on the constant makes a null type give false.
        return (account != null && message != null
                && EmailConfig.isCalendarForwardingDisabled()
                && ACCOUNT_TYPE_EXCHANGE.equalsIgnoreCase(account.type)
                && isMeetingInviteMessage(message));
    }


    /**
     * @param msg the Message
     * @return true if the Message is a meeting invite
     */
    private static boolean isMeetingInviteMessage(Message msg) {
        if (msg != null) {
            // The invite flag is checked first, skipping the attachment scan.
            if (msg.isFlaggedCalendarInvite()) {
                return true;
            }

            final List<Attachment> atts = msg.getAttachments();
            for (final Attachment att : atts) {
                // One calendar-typed attachment is enough to count the message as an invite.
                if (MimeType.isCalendarType(att.getContentType())) {
                    return true;
                }
            }

        }
        return false;
    }

}
