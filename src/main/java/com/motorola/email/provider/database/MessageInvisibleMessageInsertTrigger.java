package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the motorola_invisible_message_insert trigger. A message that is not
 * shown (not loaded, or waiting for a deferred move) is left out of its mailbox's message and
 * unread counts, which the base provider raised for every inserted message.
 */
final class MessageInvisibleMessageInsertTrigger {
    /** Prevent instantiation of this class. */
    private MessageInvisibleMessageInsertTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_invisible_message_insert";

    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + " AFTER INSERT ON Message\n"
        + "WHEN\n"
        + "    -- Inserting an invisible message\n"
        + "    " + SqlUtils.NEW_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + "    UPDATE Mailbox\n"
        + "    SET " + SqlUtils.MB.MESSAGE_COUNT + " = " + SqlUtils.MB.MESSAGE_COUNT + " - 1,\n"
        + "        " + SqlUtils.MB.UNREAD_COUNT + " = " + SqlUtils.MB.UNREAD_COUNT + " - "
        + SqlUtils.caseWhen("NEW." + SqlUtils.M.FLAG_READ, "0", "1") + "\n"
        + "    WHERE _id = NEW." + SqlUtils.M.MAILBOX_KEY + ";\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
