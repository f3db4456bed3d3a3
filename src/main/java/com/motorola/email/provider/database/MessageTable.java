package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class contains the information needed to upgrade the Message table.
 */
final class MessageTable {
    /** Prevent instantiation of this class. */
    private MessageTable() {
    }

    /**
     * Upgrade the Message table for the conversation view.
     * @param db Database.
     * @param version Database version.
     */
    public static void upgradeMessageTableForConvView(final SQLiteDatabase db, final int version) {
        // Each step adds its column to Message, Message_Updates and Message_Deletes. updateSubject
        // also fills the new column for existing rows.
        updateToConversationKey(db, version);
        updateDeferredMailBoxKey(db, version);
        updateSubject(db, version);
   }

    public static void updateToConversationKey(final SQLiteDatabase db, int version) {
        // Add the column: motorola_conversationKey
        addColumn(db, version, "motorola_conversationKey INTEGER");

        // Create the index for motorola_conversationKey
        SqlUtils.createIndex(db, "Message",
                "motorola_conversationKey");
    }

    public static void updateDeferredMailBoxKey(final SQLiteDatabase db, int version) {
        // Add the column: motorola_deferredMailboxKey
        addColumn(db, version, "motorola_deferredMailboxKey INTEGER");
    }

    /**
     * The UPDATE has no WHERE, so it rewrites motorola_subject for every existing Message row.
     */
    public static void updateSubject(final SQLiteDatabase db, int version) {
        // Add the column: motorola_subject
        addColumn(db, version, "motorola_subject TEXT");

        // Remove the 'Re:', 'Fwd:' and 'Fw:' prefixes from the subject
        // (present in both uppercase and lowercase)
        final String updateMessageTableColumnMotorolaSubject
            = "UPDATE Message\n"
            + "SET motorola_subject =\n"
            + "        CASE WHEN LOWER(SUBSTR(subject, 1, 3)) IN ('re:', 'fw:')\n"
            + "        THEN LTRIM(SUBSTR(subject, 4))\n"
            + "        ELSE CASE WHEN LOWER(SUBSTR(subject, 1, 4)) IN ('fwd:')\n"
            + "            THEN LTRIM(SUBSTR(subject, 5))\n"
            + "            ELSE CASE WHEN subject IS NULL THEN '' ELSE subject END\n"
            + "            END\n"
            + "        END";
        // Only one prefix is removed. "RE: Hello" becomes "Hello", "Fwd:  Hi" becomes "Hi", and
        // "Re: Fw: X" becomes "Fw: X". A NULL subject becomes '' so the insert trigger's
        // displayName = NEW.motorola_subject test can match, since NULL never compares equal.
        db.execSQL(updateMessageTableColumnMotorolaSubject);
    }

    /**
     * Add this new column to the message table.
     * @param db Database.
     * @param dbVersion Current database version.
     * @param columnDefinition Column's definition.
     */
    private static void addColumn(final SQLiteDatabase db, final int dbVersion,
            final String columnDefinition) {
        // All three tables get the same column definition, so their column sets stay matched.
        SqlUtils.addColumn(
                db, dbVersion, "Message", columnDefinition);
        SqlUtils.addColumn(
                db, dbVersion, "Message_Updates", columnDefinition);
        SqlUtils.addColumn(
                db, dbVersion, "Message_Deletes", columnDefinition);
    }

    /**
     * Install the indexes on the Message table.
     * @param db Database.
     */
    public static void installIndexes(final SQLiteDatabase db) {
        // The latest-message trigger searches Message by motorola_conversationKey, which this
        // index supports.
        SqlUtils.createIndex(db, "Message",
                "motorola_conversationKey");
    }
}
