package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the motorola_invisible_message_delete trigger. An invisible message
 * was never counted in its mailbox, so its delete gives back what the base provider takes off.
 */
final class MessageInvisibleMessageDeleteTrigger {
    /** Prevent instantiation of this class. */
    private MessageInvisibleMessageDeleteTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_invisible_message_delete";

    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + " AFTER DELETE ON Message\n"
        + "WHEN\n"
        + "    -- Deleting an invisible message\n"
        + "    " + SqlUtils.OLD_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + "    UPDATE Mailbox\n"
        + "    SET " + SqlUtils.MB.MESSAGE_COUNT + " = " + SqlUtils.MB.MESSAGE_COUNT + " + 1,\n"
        + "        " + SqlUtils.MB.UNREAD_COUNT + " = " + SqlUtils.MB.UNREAD_COUNT + " + "
        + SqlUtils.caseWhen("OLD.flagRead", "0", "1") + "\n"
        + "    WHERE _id = OLD.mailboxKey;\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
