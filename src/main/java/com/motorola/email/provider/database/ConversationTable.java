/*
 * Creates the Motorola_Conversation table, one row per conversation keyed by mailbox and subject,
 * then indexes its mailboxKey and displayName columns. Each row holds running message counts plus
 * a copy of the newest message's fields, and the Message triggers keep both up to date.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class contains the information needed to create the Conversation
 * table.
 */
final class ConversationTable {
    /** Prevent instantiation of this class. */
    private ConversationTable() {
    }

    /**
     * Install the Conversation table.
     * @param db Database.
     */
    public static void create(final SQLiteDatabase db) {
        // The column order matters because the latest-message trigger refills a row with a
        // positional SELECT of exactly these 24 values. UNIQUE(mailboxKey, displayName) is what
        // lets the insert trigger's INSERT OR IGNORE create at most one conversation per mailbox
        // and subject.
        final String createTableStatement
                = "CREATE TABLE Motorola_Conversation (\n"
                // Primary key
                + "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n"

                // Conversation properties
                + "    accountKey INTEGER,\n"
                + "    mailboxKey INTEGER,\n"
                + "    displayName TEXT,\n"
                + "    incomingCount INTEGER DEFAULT 0,\n"
                + "    outgoingCount INTEGER DEFAULT 0,\n"
                + "    unreadCount INTEGER DEFAULT 0,\n"
                + "    favoriteCount INTEGER DEFAULT 0,\n"
                + "    attachmentCount INTEGER DEFAULT 0,\n"

                // Latest message properties
                + "    messageKey INTEGER,\n"
                + "    messageMailboxKey INTEGER,\n"
                + "    messageDisplayName TEXT,\n"
                + "    timeStamp INTEGER DEFAULT 0,\n"
                + "    flags INTEGER,\n" // Bit field
                + "    fromList TEXT,\n"
                + "    toList TEXT,\n"
                + "    ccList TEXT,\n"
                + "    bccList TEXT,\n"
                + "    snippet TEXT,\n"
                + "    inviteCount INTEGER DEFAULT 0,\n"
                + "    lowPriorityCount INTEGER DEFAULT 0,\n"
                + "    normalPriorityCount INTEGER DEFAULT 0,\n"
                + "    highPriorityCount INTEGER DEFAULT 0,\n"
                + "    motorolaFlags INTEGER,\n"

                + "    UNIQUE(mailboxKey, displayName));";
        db.execSQL(createTableStatement);

        // Create indexes
        SqlUtils.createIndex(db, "Motorola_Conversation", "mailboxKey");
        // These indexes serve the insert trigger's lookup of a conversation by mailbox and
        // subject, which runs once for every visible message inserted.
        SqlUtils.createIndex(db, "Motorola_Conversation", "displayName");
    }
}
