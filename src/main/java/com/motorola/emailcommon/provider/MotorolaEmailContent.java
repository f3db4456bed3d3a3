/*
 * Holds the column-name constants for two extra provider tables as nested interfaces, on an
 * abstract subclass of EmailContent. AddressHistory extends this class and implements
 * AddressHistoryColumns. Conversation extends EmailContent directly and only implements
 * ConversationColumns. Both therefore use the names unqualified in their projections and SQL
 * fragments.
 */
package com.motorola.emailcommon.provider;

import com.android.emailcommon.provider.EmailContent;

public abstract class MotorolaEmailContent extends EmailContent {

    /**
     * These values must equal the address-history table's column names, because AddressHistory
     * builds its projection and values from them.
     */
    public interface AddressHistoryColumns {
        public static final String ID = "_id";
        public static final String ACCOUNT_EMAIL_ADDRESS = "account_email_address";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String LAST_MODIFIED = "last_modified";
        public static final String EMAILS_RECEIVED = "emails_received";
        public static final String EMAILS_SENT_TO = "emails_sent_to";
        public static final String EMAILS_SENT_CC_BCC = "emails_sent_cc_bcc";
    }

    /**
     * For some entries the constant name and its string differ: MESSAGE_TIMESTAMP is "timeStamp"
     * and MESSAGE_FLAGS is "flags". Any SQL built from these constants uses the string values.
     */
    public interface ConversationColumns {
        /**
         * The unique ID for a row.
         */
        public static final String ID = "_id";
        public static final String ACCOUNT_KEY = "accountKey";
        public static final String MAILBOX_KEY = "mailboxKey";
        public static final String DISLPLAY_NAME = "displayName";
        public static final String INCOMING_COUNT = "incomingCount";
        public static final String OUTGOING_COUNT = "outgoingCount";
        public static final String UNREAD_COUNT = "unreadCount";
        public static final String FAVORITE_COUNT = "favoriteCount";
        public static final String ATTACHMENT_COUNT = "attachmentCount";
        public static final String INVITE_COUNT = "inviteCount";
        public static final String LOW_PRIORITY_COUNT = "lowPriorityCount";
        public static final String NORMAL_PRIORITY_COUNT = "normalPriorityCount";
        public static final String HIGH_PRIORITY_COUNT = "highPriorityCount";
        public static final String MESSAGE_KEY = "messageKey";
        public static final String MESSAGE_MAILBOX_KEY = "messageMailboxKey";
        public static final String MESSAGE_DISPLAY_NAME = "messageDisplayName";
        public static final String MESSAGE_TIMESTAMP = "timeStamp";
        public static final String MESSAGE_FLAGS = "flags";
        public static final String MESSAGE_MOTOROLA_FLAGS = "motorolaFlags";
        public static final String MESSAGE_FROM_LIST = "fromList";
        public static final String MESSAGE_TO_LIST = "toList";
        public static final String MESSAGE_CC_LIST = "ccList";
        public static final String MESSAGE_BCC_LIST = "bccList";
        public static final String MESSAGE_SNIPPET = "snippet";
    }

}
