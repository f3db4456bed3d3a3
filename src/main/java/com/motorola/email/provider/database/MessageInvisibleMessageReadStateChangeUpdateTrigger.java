package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the motorola_invisible_message_read_state_change trigger. Reading or
 * unreading a message that stays invisible leaves its mailbox's unread count as it was: this
 * takes back the change that the base provider made.
 */
final class MessageInvisibleMessageReadStateChangeUpdateTrigger {
    /** Prevent instantiation of this class. */
    private MessageInvisibleMessageReadStateChangeUpdateTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_invisible_message_read_state_change";

    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF flagRead ON Message\n"
        + "WHEN\n"
        + "    OLD.flagRead != NEW.flagRead\n"
        + "    AND OLD.mailboxKey = NEW.mailboxKey\n"
        + "    AND " + SqlUtils.OLD_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "    AND " + SqlUtils.NEW_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + "    UPDATE Mailbox\n"
        + "    SET " + SqlUtils.MB.UNREAD_COUNT + " = " + SqlUtils.MB.UNREAD_COUNT + " + "
        + SqlUtils.caseWhen("NEW.flagRead", "1", "-1") + "\n"
        + "    WHERE _id = NEW.mailboxKey;\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
