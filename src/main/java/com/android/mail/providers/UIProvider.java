package com.android.mail.providers;

/**
 * Settings that travel as enum ordinals in the provider's URI parameters, and the columns of the
 * provider's ui* rows.
 */
public final class UIProvider {
    private UIProvider() {
    }

    /** The "filter" parameter of a local search: which fields the text is looked for in. */
    public enum SearchFilterSettings {
        FROM, TO, SUBJECT, CC, ALL, DEFAULT
    }

    /** The "order" parameter of a list. */
    public enum ArrangedBySettings {
        DATE_VIEW, FROM_VIEW, UNREAD_VIEW, FLAGGED_VIEW, IMPORTANCE_VIEW, ATTACHMENTS_VIEW
    }

    /** The "view" parameter of a list: single messages or whole conversations. */
    public enum ViewBySettings {
        MESSAGES, CONVERSATIONS
    }

    /** The columns of a folder row (uifolders/<account id>, uisubfolders/<id>, uifolder/<id>). */
    public static final class FolderColumns {
        public static final String ID = "_id";
        public static final String URI = "folderUri";
        public static final String NAME = "name";
        public static final String CHILD_FOLDERS_LIST_URI = "childFoldersListUri";
        public static final String TYPE = "type";
        public static final String UNREAD_COUNT = "unreadCount";
        public static final String TOTAL_COUNT = "totalCount";
    }

    public static final String[] FOLDERS_PROJECTION = { FolderColumns.ID, FolderColumns.URI,
            FolderColumns.NAME, FolderColumns.CHILD_FOLDERS_LIST_URI, FolderColumns.TYPE,
            FolderColumns.UNREAD_COUNT, FolderColumns.TOTAL_COUNT };

    /** The columns of an account row (uiaccount/<id>). */
    public static final class AccountColumns {
        public static final String ID = "_id";
        public static final String URI = "accountUri";
        public static final String TYPE = "type";
        public static final String EMAIL_ADDRESS = "emailAddress";
        public static final String FOLDER_LIST_URI = "folderListUri";
        public static final String SETTINGS_INTENT_URI = "accountSettingsIntentUri";
        public static final String CERT_ALIAS = "certAlias";
        public static final String ADDRESS_SUGGESTIONS = "addressSuggestionsEnabled";
    }

    public static final String[] ACCOUNTS_PROJECTION = { AccountColumns.ID, AccountColumns.URI,
            AccountColumns.TYPE, AccountColumns.EMAIL_ADDRESS, AccountColumns.FOLDER_LIST_URI,
            AccountColumns.SETTINGS_INTENT_URI, AccountColumns.CERT_ALIAS,
            AccountColumns.ADDRESS_SUGGESTIONS };

    /**
     * The columns of a conversation list row: Conversation.LIST_PROJECTION's entries in order, or
     * a message row's matching columns in a search.
     */
    public static final String[] CONVERSATION_COLUMNS = { "_id", "messageMailboxKey",
            "accountKey", "senderName", "subject", "dateReceivedMs", "read", "starred",
            "hasAttachments", "flags", "snippet", "priority", "messageKey", "numMessages",
            "fromList", "toList", "ccList", "motorolaFlags" };
}
