/*
 * Installs an AFTER INSERT trigger on Message for messages that are not deferred and whose
 * flagLoaded is neither 0 nor 3. The trigger first ensures a conversation row exists for the
 * message's mailbox and motorola_subject. It then writes that row's _id into the message's
 * motorola_conversationKey, and finally updates the row's counts and latest-message fields. The
 * order of these steps is required, because the final UPDATE finds its conversation through the
 * key just written. Messages in a sent mailbox are grouped under the account's type-0 mailbox
 * rather than their own.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/** The operations related to the motorola_message_insert trigger. */
final class MessageInsertTrigger {
    /** Prevent instantiation of this class. */
    private MessageInsertTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_message_insert";

    /**
     * A new conversation row starts with zero counts and timeStamp 0 from the column defaults, so
     * its first message always passes the latest-message test. A second message with the same
     * subject in the same mailbox hits the UNIQUE constraint and reuses the existing row. The
     * binding UPDATE on Message does not fire the update trigger, because motorola_conversationKey
     * is not among the columns that trigger watches.
     */
    static final String TRIGGER_BODY = ""
        + "    -- Create a new conversation if needed\n"
        + "    INSERT OR IGNORE INTO Motorola_Conversation (accountKey, mailboxKey, displayName)\n"
        + "    VALUES (\n"
        + "        NEW.accountKey,\n"
        + "        "
        + getMailboxKeyForConversation(8, "NEW.mailboxKey", "NEW.accountKey")
        + ",\n"
        + "        NEW.motorola_subject);\n"
        + "\n"
        + "    -- Bind the message to the conversation\n"
        + "    UPDATE Message\n"
        + "    SET motorola_conversationKey = (\n"
        + "        SELECT _id\n"
        + "        FROM Motorola_Conversation\n"
        + "        WHERE\n"
        + "            mailboxKey\n"
        + "                = "
        + getMailboxKeyForConversation(18, "NEW.mailboxKey", "NEW.accountKey")
        + "\n"
        + "            AND displayName = NEW.motorola_subject)\n"
        + "    WHERE _id = NEW._id;\n"
        + "\n"


        + "    -- Update the conversation\n"
        + "    UPDATE Motorola_Conversation\n"
        + "    SET incomingCount        = incomingCount       + "
        + SqlUtils.caseWhen(
                SqlUtils.isSentMailbox("NEW.mailboxKey"),
                "0",
                "1")
        + ",\n"
        + "        outgoingCount        = outgoingCount       + "
        + SqlUtils.caseWhen(
                SqlUtils.isSentMailbox("NEW.mailboxKey"),
                "1",
                "0")
        + ",\n"
        + "        unreadCount          = unreadCount         + "
        + SqlUtils.caseWhen(
                "NEW.flagRead",
                "0",
                "1")
        + ",\n"
        + "        favoriteCount        = favoriteCount       + "
        + SqlUtils.caseWhen(
                "NEW.flagFavorite",
                "1",
                "0")
        + ",\n"
        + "        attachmentCount      = attachmentCount     + "
        + SqlUtils.caseWhen(
                "NEW.flagAttachment",
                "1",
                "0")
        + ",\n"
        + "        inviteCount          = inviteCount         + "
        + SqlUtils.caseWhen(
                "NEW.flags & 4",
                "1",
                "0")
        + ",\n"
        + "        lowPriorityCount     = lowPriorityCount    + "
        + SqlUtils.caseWhen(
                "NEW.importance = 0",
                "1",
                "0")
        + ",\n"
        + "        normalPriorityCount  = normalPriorityCount + "
        + SqlUtils.caseWhen(
                "NEW.importance = 1",
                "1",
                "0")
        + ",\n"
        + "        highPriorityCount    = highPriorityCount   + "
        + SqlUtils.caseWhen(
                "NEW.importance = 2",
                "1",
                "0")
        + ",\n"
        + "        messageKey           = "
        + caseWhenInsertedMsgIsLatest("_id", "messageKey")
        + ",\n"
        + "        messageMailboxKey    = "
        + caseWhenInsertedMsgIsLatest("mailboxKey", "messageMailboxKey")
        + ",\n"
        + "        messageDisplayName   = "
        + caseWhenInsertedMsgIsLatest("displayName", "messageDisplayName")
        + ",\n"
        + "        timeStamp     = "
        + caseWhenInsertedMsgIsLatest("timeStamp", "timeStamp")
        + ",\n"
        + "        flags         = "
        + caseWhenInsertedMsgIsLatest("flags", "flags")
        + ",\n"
        + "        motorolaFlags = "
        + caseWhenInsertedMsgIsLatest("smimeFlags | (NEW.motorolaFlags << 24)" ,
                "motorolaFlags")
        + ",\n"
        + "        fromList      = "
        + caseWhenInsertedMsgIsLatest("fromList", "fromList")
        + ",\n"
        + "        toList        = "
        + caseWhenInsertedMsgIsLatest("toList", "toList")
        + ",\n"
        + "        ccList        = "
        + caseWhenInsertedMsgIsLatest("ccList", "ccList")
        + ",\n"
        + "        bccList       = "
        + caseWhenInsertedMsgIsLatest("bccList", "bccList")
        + ",\n"
        + "        snippet       = "
        + caseWhenInsertedMsgIsLatest("snippet", "snippet")
        + "\n"
        + "    WHERE\n"
        + "        _id IN (\n"
        + "            SELECT motorola_conversationKey\n"
        + "            FROM Message\n"
        + "            WHERE Message._id == NEW._id);";

    /**
     * Messages excluded here get no motorola_conversationKey. Because of that, the delete and
     * update triggers also skip them, and counts stay consistent.
     */
    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + " AFTER INSERT ON Message\n"
        + "WHEN\n"
        + "    -- Inserting a visible message\n"
        + "    (NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN("
        + 0
        + ", "
        + 3 + "))\n"

        + "BEGIN\n"
        + TRIGGER_BODY + "\n"
        + "END;";

    /**
     * Returns a SQL expression for the conversation's mailbox key. For a sent mailbox it is a
     * subselect of the account's mailbox with type 0; otherwise it is the message's own mailbox
     * key. The same expression is used both to insert and to look up the conversation, so the two
     * must stay identical or the lookup finds no row. The indentation argument only affects
     * layout.
     */
    private static String getMailboxKeyForConversation(int indentation,
            String messageMailboxKey, String accountKey) {
        // Messages of a sent mailbox are grouped with the account's inbox (type 0)
        final String mailboxIdSelection = ""
            + "(SELECT _id "
            + "FROM Mailbox "
            + "WHERE accountKey = " + accountKey + " "
            + "AND type = "
            + 0
            + ")";
        return SqlUtils.caseWhen (indentation, SqlUtils.isSentMailbox(messageMailboxKey),
                mailboxIdSelection, messageMailboxKey);
    }

    /**
     * Uses >= so that a tie goes to the new message: with a stored timeStamp of 1000, a new
     * message at 1000 replaces the snapshot, but one at 900 leaves it. SQLite evaluates every SET
     * expression against the pre-update row, so the timeStamp assignment does not affect the
     * comparisons for the other columns. For motorolaFlags the expression packs motorola flags
     * above bit 24, so smimeFlags 1 and motorolaFlags 2 store 33554433.
     */
    private static String caseWhenInsertedMsgIsLatest(String thenMessageColumnName,
            String elseConversationColummnName) {
        return SqlUtils.caseWhen(
                "NEW.timeStamp >= timeStamp",
                "NEW." + thenMessageColumnName,
                elseConversationColummnName);
    }

    /**
     * Dropping first makes repeated calls replace the trigger definition instead of failing.
     */
    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
