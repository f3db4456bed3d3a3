/*
 * Installs an AFTER DELETE trigger on Message that undoes, in the deleted message's conversation
 * row, every count the insert trigger added for it. Only messages that were bound to a
 * conversation are handled. If the deleted message was the conversation's latest, messageKey
 * becomes NULL and the latest-message trigger picks a replacement. Once both counts reach zero,
 * the conversation is left to be removed by the empty-conversation trigger.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/** The operations related to the motorola_message_delete trigger. */
final class MessageDeleteTrigger {

    /** Prevent instantiation of this class. */
    private MessageDeleteTrigger() {
    }

    /**
     * Each decrement is chosen from the OLD row the same way the insert trigger chose its
     * increment, so the two cancel out. For example, deleting an unread (flagRead 0),
     * high-importance (2) message from a non-sent mailbox subtracts 1 from incomingCount,
     * unreadCount and highPriorityCount and 0 from every other count. OLD.flags & 4 counts as an
     * invite when the masked bit is nonzero.
     */
    static final String TRIGGER_BODY = ""
        + "    -- Update the original conversation\n"
        + "    UPDATE Motorola_Conversation\n"
        + "    SET\n"
        + "        -- Setting both incomingCount and outgoingCount to zero will\n"
        + "        -- cause the trigger 'motorola_conversation_update_empty' to\n"
        + "        -- be run and delete the empty conversation.\n"
        + "        incomingCount       = incomingCount       - "
        + SqlUtils.caseWhen(
                SqlUtils.isSentMailbox("OLD.mailboxKey"),
                "0",
                "1")
        + ",\n"
        + "        outgoingCount       = outgoingCount       - "
        + SqlUtils.caseWhen(
                SqlUtils.isSentMailbox("OLD.mailboxKey"),
                "1",
                "0")
        + ",\n"
        + "        unreadCount         = unreadCount         - "
        + SqlUtils.caseWhen(
                "OLD.flagRead",
                "0",
                "1")
        + ",\n"
        + "        favoriteCount       = favoriteCount       - "
        + SqlUtils.caseWhen(
                "OLD.flagFavorite",
                "1",
                "0")
        + ",\n"
        + "        attachmentCount     = attachmentCount     - "
        + SqlUtils.caseWhen(
                "OLD.flagAttachment",
                "1",
                "0")
        + ",\n"

        + "        inviteCount         = inviteCount         - "
        + SqlUtils.caseWhen(
                "OLD.flags & 4",
                "1",
                "0")
        + ",\n"

        + "        lowPriorityCount    = lowPriorityCount    - "
        + SqlUtils.caseWhen(
                "OLD.importance = 0",
                "1",
                "0")
        + ",\n"

        + "        normalPriorityCount = normalPriorityCount - "
        + SqlUtils.caseWhen(
                "OLD.importance = 1",
                "1",
                "0")
        + ",\n"

        + "        highPriorityCount   = highPriorityCount   - "
        + SqlUtils.caseWhen(
                "OLD.importance = 2",
                "1",
                "0")
        + ",\n"

        + "        -- Setting the latest message ID to NULL will cause the trigger\n"
        + "        -- 'motorola_conversation_update_latest_message' to be run in\n"
        + "        -- order to update the latest message for the conversation.\n"
        + "        messageKey      = "
        + SqlUtils.caseWhen(
                "messageKey = OLD._id",
                "NULL",
                "messageKey")
        + "\n"

        + "    WHERE\n"
        + "        _id = OLD.motorola_conversationKey;";

    private static final String TRIGGER_NAME = "motorola_message_delete";

    /**
     * The WHEN clause skips messages whose motorola_conversationKey is NULL. Those messages were
     * never counted, so decrementing for them would leave counts below their true value.
     */
    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + " AFTER DELETE ON Message\n"

        + "WHEN\n"
        + "    -- Deleting a visible message\n"
        + "    OLD.motorola_conversationKey IS NOT NULL\n"

        + "BEGIN\n"
        + TRIGGER_BODY + "\n"
        + "END;";

    /**
     * Dropping any existing trigger of the same name first lets this run again on upgrade without
     * failing on an already-existing trigger.
     */
    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
