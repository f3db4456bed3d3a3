package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/** The operations related to the motorola_message_move trigger. */
final class MessageMoveTrigger {
    /** Prevent instantiation of this class. */
    private MessageMoveTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_message_move";

    /**
     * A visible message that stays visible moves to another mailbox: it leaves its conversation
     * as if deleted and joins the new mailbox's one as if inserted. It is unbound first, so that
     * the latest-message trigger, run when it was its conversation's latest, does not pick it
     * again.
     */
    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF mailboxKey ON Message\n"
        + "WHEN\n"
        + "    OLD.mailboxKey != NEW.mailboxKey\n"
        + "    AND " + SqlUtils.OLD_VISIBLE_MESSAGE_SELECTION + "\n"
        + "    AND " + SqlUtils.NEW_VISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + "    UPDATE Message SET motorola_conversationKey = NULL WHERE _id = NEW._id;\n"
        + MessageDeleteTrigger.TRIGGER_BODY + "\n"
        + MessageInsertTrigger.TRIGGER_BODY + "\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
