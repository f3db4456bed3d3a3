package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class contains the information needed to create the AddressHistory table.
 */
final class AddressHistoryTable {
    /** Prevent instantiation of this class. */
    private AddressHistoryTable() {
    }

    /**
     * Install the AddressHistory table.
     * @param db Database.
     */
    public static void create(final SQLiteDatabase db) {
        // The UNIQUE pair keeps one row per address per account, so the same email seen under two
        // accounts gets two rows. The counters start at zero, so callers can add to them without
        // setting them first.
        final String createTableStatement
                = "CREATE TABLE Motorola_Address_History (\n"
                + "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "    account_email_address INTEGER,\n"
                + "    email TEXT,\n"
                + "    last_modified TEXT,\n"
                + "    emails_received INTEGER DEFAULT 0,\n"
                + "    emails_sent_to INTEGER DEFAULT 0,\n"
                + "    emails_sent_cc_bcc INTEGER DEFAULT 0,\n"
                + "    name TEXT,\n"
                + "    UNIQUE(email, account_email_address));";
        db.execSQL(createTableStatement);
    }
}
