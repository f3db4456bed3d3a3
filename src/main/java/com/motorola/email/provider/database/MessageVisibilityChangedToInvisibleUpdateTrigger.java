package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the motorola_message_visibility_changed_to_invisible trigger. A shown
 * message that becomes invisible (unloaded again, or given a deferred mailbox) leaves its
 * conversation as if deleted and drops out of its mailbox's counts.
 */
final class MessageVisibilityChangedToInvisibleUpdateTrigger {
    /** Prevent instantiation of this class. */
    private MessageVisibilityChangedToInvisibleUpdateTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_message_visibility_changed_to_invisible";

    /** The message is unbound first, so that the latest-message trigger does not pick it. */
    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF flagLoaded, motorola_deferredMailboxKey ON Message\n"
        + "WHEN\n"
        + "    " + SqlUtils.OLD_VISIBLE_MESSAGE_SELECTION + "\n"
        + "    AND " + SqlUtils.NEW_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + "    UPDATE Message SET motorola_conversationKey = NULL WHERE _id = NEW._id;\n"
        + MessageDeleteTrigger.TRIGGER_BODY + "\n"
        + "    UPDATE Mailbox\n"
        + "    SET messageCount = messageCount - 1,\n"
        + "        unreadCount = unreadCount - "
        + SqlUtils.caseWhen("NEW.flagRead", "0", "1") + "\n"
        + "    WHERE _id = NEW.mailboxKey;\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
