package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the "motorola_conversation_update_latest_message" trigger. This trigger
 * is used to update the latest message for a conversation when it is NULL and when there is still
 * at least one message that belongs to the conversation.
 *
 * It is run when the "motorola_message_delete" trigger has updated the conversation's counts and
 * set the latest message column to NULL.
 */
class ConversationUpdateWhenLatestMessageChangedTrigger {

    /**
     * The SELECT list is positional and must match the column order of Motorola_Conversation;
     * adding or moving a column there needs the same change here. Counts are kept from NEW, and
     * the latest-message columns come from the newest remaining Message row by timeStamp. If no
     * row matches, nothing is written and messageKey stays NULL.
     */
    private static final String TRIGGER_CREATION_SQL = ""

        + "CREATE TRIGGER motorola_conversation_update_latest_message\n"
        + "AFTER UPDATE OF messageKey ON Motorola_Conversation\n"

        + "WHEN\n"
        // Deleting the latest visible message of a conversation
        + "    NEW.messageKey IS NULL\n"
        // At least one message still belong to the conversation
        + "    AND (NEW.incomingCount + NEW.outgoingCount) > 0\n"

        + "BEGIN\n"
        + "    -- Update the latest message for the conversation\n"
        + "    INSERT OR REPLACE INTO Motorola_Conversation\n"
        + "    SELECT\n"
        + "        NEW._id,\n"
        + "        NEW.accountKey,\n"
        + "        NEW.mailboxKey,\n"
        + "        NEW.displayName,\n"
        + "        NEW.incomingCount,\n"
        + "        NEW.outgoingCount,\n"
        + "        NEW.unreadCount,\n"
        + "        NEW.favoriteCount,\n"
        + "        NEW.attachmentCount,\n"
        + "        _id,\n"//messageKey
        + "        mailboxKey,\n"
        + "        displayName,\n" //messageDisplayName
        + "        timeStamp,\n"
        + "        flags,\n"
        + "        fromList,\n"
        + "        toList,\n"
        + "        ccList,\n"
        + "        bccList,\n"
        + "        snippet,\n"
        + "        NEW.inviteCount,\n"
        + "        NEW.lowPriorityCount,\n"
        + "        NEW.normalPriorityCount,\n"
        + "        NEW.highPriorityCount,\n"
        + "        smimeFlags | (motorolaFlags << 24)\n"
        + "    FROM Message\n"
        + "    WHERE motorola_conversationKey = NEW._id\n"
        + "    ORDER BY timeStamp DESC\n"
        + "    LIMIT 1;\n"
        + "END;";

    /**
     * create drops the trigger by this name, so it must match the name in TRIGGER_CREATION_SQL.
     */
    static final String TRIGGER_NAME = "motorola_conversation_update_latest_message";

    /**
     * In this method we create the trigger in database.
     */
    public static void create(SQLiteDatabase db) {
        // Dropping first lets create run on a database that already has the trigger, replacing its
        // definition instead of failing.
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
