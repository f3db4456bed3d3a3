package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The operations related to the motorola_message_visibility_changed_to_visible trigger. An
 * invisible message that becomes shown (loaded, or its deferred mailbox cleared) joins its
 * conversation as if inserted and is counted in its mailbox again.
 */
final class MessageVisibilityChangedToVisibleUpdateTrigger {
    /** Prevent instantiation of this class. */
    private MessageVisibilityChangedToVisibleUpdateTrigger() {
    }

    private static final String TRIGGER_NAME = "motorola_message_visibility_changed_to_visible";

    private static final String TRIGGER_CREATION_SQL = ""
        + "CREATE TRIGGER " + TRIGGER_NAME + "\n"
        + "AFTER UPDATE OF flagLoaded, motorola_deferredMailboxKey ON Message\n"
        + "WHEN\n"
        + "    " + SqlUtils.OLD_INVISIBLE_MESSAGE_SELECTION + "\n"
        + "    AND " + SqlUtils.NEW_VISIBLE_MESSAGE_SELECTION + "\n"
        + "BEGIN\n"
        + MessageInsertTrigger.TRIGGER_BODY + "\n"
        + "    UPDATE Mailbox\n"
        + "    SET messageCount = messageCount + 1,\n"
        + "        unreadCount = unreadCount + "
        + SqlUtils.caseWhen("OLD.flagRead", "0", "1") + "\n"
        + "    WHERE _id = OLD.mailboxKey\n"
        + "        -- Not when the 504 upgrade binds a message that was always counted\n"
        + "        AND (OLD.motorola_deferredMailboxKey IS NOT NULL OR OLD.flagLoaded IN (0, 3));\n"
        + "END;";

    public static void create(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
