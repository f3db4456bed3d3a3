package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the "motorola_conversation_update_empty" trigger: a conversation
 * whose counts the delete, move or visibility triggers have brought to zero is deleted.
 */
final class ConversationUpdateWhenLastMessageDeletedTrigger {
    /** Prevent instantiation of this class. */
    private ConversationUpdateWhenLastMessageDeletedTrigger() {
    }

    static final String TRIGGER_NAME = "motorola_conversation_update_empty";

    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF " + SqlUtils.C.INCOMING_COUNT + ", " + SqlUtils.C.OUTGOING_COUNT
        + " ON Motorola_Conversation\n"
        + "WHEN\n"
        + "    -- No message belongs to the conversation any more\n"
        + "    (NEW.incomingCount + NEW.outgoingCount) <= 0\n"
        + "BEGIN\n"
        + "    DELETE FROM Motorola_Conversation WHERE _id = NEW._id;\n"
        + "END;";

    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
