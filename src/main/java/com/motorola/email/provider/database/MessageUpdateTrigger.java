/*
 * Installs an AFTER UPDATE trigger on Message that keeps a visible message's conversation row in
 * step when its flags, importance or display fields change. Each count is adjusted only by the
 * difference between the OLD and NEW values. The copied latest-message fields are refreshed only
 * when the updated message is the conversation's current latest. Updates that move the message to
 * another mailbox, or that leave it or find it hidden, are skipped.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/** The operations related to the motorola_message_update trigger. */
final class MessageUpdateTrigger {

    /** Prevent instantiation of this class. */
    private MessageUpdateTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_message_update";

    /**
     * timeStamp, mailboxKey, motorola_subject and motorola_conversationKey are not in the watched
     * column list. Changes to them therefore never reach this trigger, and the conversation's
     * choice of latest message is not recomputed here.
     */
    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF displayName, flagRead, flagFavorite, flagAttachment,\n"
        + "    flags, fromList, toList, ccList, bccList, snippet, importance,\n"
        + "    motorolaFlags\n"
        + "ON Message\n"

        + "WHEN\n"
        + "    -- The message is not being moved to a different mailbox\n"
        + "    OLD.mailboxKey == NEW.mailboxKey\n"
        + "    -- The message is originally visible\n"
        + "    AND OLD.motorola_conversationKey IS NOT NULL\n"
        + "    -- The message remains visible\n"
        + "    AND (NEW.motorola_deferredMailboxKey IS NULL AND NEW."
        + "flagLoaded NOT IN(0"
        + ", 3))\n"

        + "BEGIN\n"
        + "    -- Update the conversation\n"
        + "    UPDATE "
        + "Motorola_Conversation"
        + "\n"
        + "    SET unreadCount\n"
        + "            = unreadCount\n"
        + "                + " + selectIncrement(18, "flagRead", "-1", "1") + ",\n"
        + "        favoriteCount\n"
        + "            = favoriteCount\n"
        + "                + " + selectIncrement(18, "flagFavorite", "1", "-1") + ",\n"
        + "        attachmentCount\n"
        + "            = attachmentCount\n"
        + "                + " + selectIncrement(18, "flagAttachment", "1", "-1") + ",\n"
        + "        inviteCount\n"
        + "            = inviteCount\n"
        + "                + "
        + selectIncrement(18, "flags & 4", "1", "-1")
        + ",\n"

        + "        lowPriorityCount\n"
        + "            = lowPriorityCount\n"
        + "                + " + selectIncrementForPriority(18, 0)
        + ",\n"

        + "        normalPriorityCount\n"
        + "            = normalPriorityCount\n"
        + "                + " + selectIncrementForPriority(18, 1) + ",\n"

        + "        highPriorityCount\n"
        + "            = highPriorityCount\n"
        + "                + " + selectIncrementForPriority(18, 2) + ",\n"

        + "        messageDisplayName   = "
        + caseWhenUpdatedMsgIsLatest("displayName",
                "messageDisplayName") + ",\n"
        + "        flags         = "
        + caseWhenUpdatedMsgIsLatest("flags",
                "flags") + ",\n"
        + "        motorolaFlags = "
        + caseWhenUpdatedMsgIsLatest("smimeFlags | (NEW.motorolaFlags << 24)",
                "motorolaFlags") + ",\n"
        + "        fromList      = "
        + caseWhenUpdatedMsgIsLatest("fromList",
                "fromList") + ",\n"
        + "        toList        = "
        + caseWhenUpdatedMsgIsLatest("toList",
                "toList") + ",\n"
        + "        ccList        = "
        + caseWhenUpdatedMsgIsLatest("ccList",
                "ccList") + ",\n"
        + "        bccList       = "
        + caseWhenUpdatedMsgIsLatest("bccList",
                "bccList") + ",\n"
        + "        snippet       = "
        + caseWhenUpdatedMsgIsLatest("snippet",
                "snippet") + "\n"
        + "    WHERE\n"
        + "        _id = NEW."
                + "motorola_conversationKey;\n"

        + "END;";

    /**
     * Compares the conversation's messageKey with NEW._id, so only the current latest message
     * overwrites the snapshot. messageKey and timeStamp themselves are never changed by this
     * trigger.
     */
    private static String caseWhenUpdatedMsgIsLatest(String thenMessageColumnName,
            String elseConversationColummnName) {
        return SqlUtils.caseWhen(
                "messageKey = NEW._id",
                "NEW." + thenMessageColumnName,
                elseConversationColummnName);
    }

    /**
     * Yields 0 when the value is unchanged; otherwise yields the value picked by the NEW value.
     * For example, flagRead going from 0 to 1 gives -1, so unreadCount drops, which is why the
     * unread call passes its values inverted. SQLite binds & tighter than !=, so the invite test
     * compares the masked bits.
     */
    private static String selectIncrement(int indentation, String flagColumnName,
            String valueIfFlagSet, String valueIfFlagUnset) {
        return SqlUtils.caseWhen (
                indentation,
                "OLD." + flagColumnName + " != NEW." + flagColumnName,
                SqlUtils.caseWhen(
                        indentation + 4,
                        "NEW." + flagColumnName,
                        valueIfFlagSet,
                        valueIfFlagUnset),
                "0");
    }

    /**
     * Changes only when importance changed and either the old or the new value equals this
     * priority: +1 if the new value equals it, -1 otherwise. Going from 0 to 2 gives low -1, high
     * +1 and normal 0.
     */
    private static String selectIncrementForPriority(int indentation, int priority) {
        return SqlUtils.caseWhen (
                indentation,
                "OLD.importance != NEW.importance\n"
                    + SqlUtils.createIdentation(indentation + 8) + "AND (OLD.importance = "
                        + priority + " OR NEW.importance = " + priority + ")",
                SqlUtils.caseWhen(
                        indentation + 4,
                        "NEW.importance = " + priority,
                        "1",
                        "-1"),
                "0");
    }

    /**
     * Dropping any existing trigger of the same name first lets this run repeatedly during
     * upgrades.
     */
    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
