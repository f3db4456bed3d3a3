/*
 * Creates and migrates the provider's schema additions. createTables builds the conversation
 * table, message indexes, triggers and address history table for a new database. onUpgrade moves
 * an existing database forward by checking oldVersion against each threshold in ascending order.
 * Each step runs raw ALTER statements and then backfills the new columns with whole-table
 * ContentValues updates. Most steps catch SQLException and only log it, so a failed step does not
 * stop the later ones. The column-definition strings list the same added columns as fragments that
 * begin with a comma, so they can follow an existing column list.
 */
package com.motorola.email.provider.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.android.mail.utils.LogUtils;

public final class MotoDBHelper {
    public static final String TAG = MotoDBHelper.class.getSimpleName();

    /**
     * Matches the highest threshold onUpgrade handles, which is the 513 step.
     */
    public static final int MOTO_DATABASE_VERSION = 513;

    /**
     * Only static members, so the class is never instantiated.
     */
    private MotoDBHelper() {
    }

    /**
     * Creates the conversation table, the message indexes, the triggers that keep
     * conversations in sync with messages, and the address history table.
     */
    public static void createTables(SQLiteDatabase db) {
        // Makes the same table and trigger calls as onDbUpgradeTo504, except that Message only
        // gets indexes instead of upgradeMessageTableForConvView. Nothing here catches
        // SQLException, so a failure reaches the caller rather than being logged.
        ConversationTable.create(db);

        MessageTable.installIndexes(db);

        MessageInsertTrigger.create(db);
        MessageDeleteTrigger.create(db);
        MessageMoveTrigger.create(db);
        MessageUpdateTrigger.create(db);
        ConversationUpdateWhenLastMessageDeletedTrigger.create(db);
        ConversationUpdateWhenLatestMessageChangedTrigger.create(db);
        MessageInvisibleMessageInsertTrigger.create(db);
        MessageInvisibleMessageReadStateChangeUpdateTrigger.create(db);
        MessageInvisibleMessageDeleteTrigger.create(db);
        MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
        MessageVisibilityChangedToVisibleUpdateTrigger.create(db);

        createAddressHistoryTable(db);
    }

    /**
     * The checks are independent, not else-if, so an old database runs every later step in order.
     * For example, oldVersion 502 runs the 503 through 510 steps.
     */
    public static void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 500)
            onDbUpgradeTo500(db, oldVersion, newVersion);
        if(oldVersion < 501)
            onDbUpgradeToVersion501(db, oldVersion, newVersion);
        if(oldVersion < 502)
            onDbUpgradeTo502(db, oldVersion, newVersion);
        if(oldVersion < 503)
            onDbUpgradeTo503(db, oldVersion, newVersion);
        if(oldVersion < 504)
            onDbUpgradeTo504(db, oldVersion, newVersion);
        if(oldVersion < 505)
            onDbUpgradeTo505(db, oldVersion, newVersion);
        if(oldVersion < 506)
            onDbUpgradeTo506(db, oldVersion, newVersion);
        if(oldVersion < 507)
            onDbUpgradeTo507(db, oldVersion, newVersion);
        if (oldVersion < 508) {
            onDbUpgradeTo508(db, oldVersion, newVersion);
        }
        if (oldVersion < 509) {
            onDbUpgradeTo509(db, oldVersion, newVersion);
        }
        if (oldVersion < 510) {
            onDbUpgradeTo510(db, oldVersion, newVersion);
        }
        // Only 511 and 512 pass this check, and onDbUpgradeTo513 acts only on 511. A database
        // already at 510 or 512 therefore runs no step in this method.
        if (oldVersion > 510 && oldVersion < 513) {
            onDbUpgradeTo513(db, oldVersion, newVersion);
        }
    }

    /**
     * Adds the motorolaFlags column to the Message, Message_Updates,
     * Message_Deletes and Account tables.
     */
    public static void onDbUpgradeTo500(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All four ALTERs share one try. If one fails, for example because the column already
        // exists, the rest of this step is skipped, but onUpgrade still runs the later version
        // steps.
        try {
            db.execSQL("alter table Message add column motorolaFlags"
                    + " integer not null default 0;");
            db.execSQL("alter table Message_Updates add column motorolaFlags"
                    + " integer not null default 0;");
            db.execSQL("alter table Message_Deletes add column motorolaFlags"
                    + " integer not null default 0;");

            db.execSQL("alter table Account add column motorolaFlags"
                    + " integer not null default 0;");
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v500", e);
        }
    }

    /**
     * Every added column is declared not null default 0, so existing rows read 0 and no backfill
     * update is needed. The column names are used exactly as spelled here and in the Message
     * definition string.
     */
    public static void onDbUpgradeToVersion501(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("alter table Message add column " +
                    "retryCount integer not null default 0;");
            db.execSQL("alter table Message add column " +
                    "retryEerrorTimestamp integer not null default 0;");
            db.execSQL("alter table Message_Updates add column " +
                    "retryCount integer not null default 0;");
            db.execSQL("alter table Message_Updates add column " +
                    "retryEerrorTimestamp integer not null default 0;");
            db.execSQL("alter table Message_Deletes add column " +
                    "retryCount integer not null default 0;");
            db.execSQL("alter table Message_Deletes add column " +
                    "retryEerrorTimestamp integer not null default 0;");
         } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v501", e);
         }
    }

    /**
     * The Account columns are added first. An exception in that helper skips the Message helper
     * entirely, because both run inside the same try.
     */
    public static void onDbUpgradeTo502(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            alterSmimeColumsOnAccountsTable(db);
            alterSmimeColumsOnMessageTable(db);
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db from v501 to v502", e);
        }
    }

    /**
     * Upgrades the database to version 503.
     */
    public static void onDbUpgradeTo503(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade already applies this check, so the guard only matters when the method is
        // called directly.
        if (oldVersion < 503) {
            try {
                // Add the importance column to the message, updated and deleted tables.
                db.execSQL("alter table Message add importance"
                        + " integer");
                // importance is added with no default, so existing rows would read NULL. The
                // update with no where clause sets every existing row to 1. Rows inserted later
                // get NULL unless the insert supplies a value. The same pattern repeats for the
                // Updates and Deletes tables.
                ContentValues cv = new ContentValues(1);
                cv.put("importance", 1);
                db.update("Message", cv, null, null);

                db.execSQL("alter table Message_Updates add "
                        + "importance integer");
                cv = new ContentValues(1);
                cv.put("importance", 1);
                db.update("Message_Updates", cv, null, null);

                db.execSQL("alter table Message_Deletes add "
                        + "importance integer");
                cv = new ContentValues(1);
                cv.put("importance", 1);
                db.update("Message_Deletes", cv, null, null);
            } catch (SQLException e) {
                LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v503", e);
            }
        }
    }

    /**
     * Handles the creation of the conversation table and the triggers used to maintain it.
     */
    public static void onDbUpgradeTo504(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Order matters: the conversation table exists and Message is upgraded for version 504
            // before the triggers are created. The same sequence is reused by onDbUpgradeTo513 for
            // databases at 511.
            ConversationTable.create(db);

            MessageTable.upgradeMessageTableForConvView(db, 504);

            MessageInsertTrigger.create(db);
            MessageDeleteTrigger.create(db);
            MessageMoveTrigger.create(db);
            MessageUpdateTrigger.create(db);
            ConversationUpdateWhenLastMessageDeletedTrigger.create(db);
            ConversationUpdateWhenLatestMessageChangedTrigger.create(db);
            MessageInvisibleMessageInsertTrigger.create(db);
            MessageInvisibleMessageReadStateChangeUpdateTrigger.create(db);
            MessageInvisibleMessageDeleteTrigger.create(db);
            MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
            MessageVisibilityChangedToVisibleUpdateTrigger.create(db);

            ContentValues cv = new ContentValues();
            cv.put("flagLoaded", 1);
            db.update("Message",
                    cv,
                    "flagLoaded=?",
                    new String[] { String.valueOf(1) });
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v504", e);
        }
    }

    /**
     * Adds the "downloadSize" column to the account table.
     */
    public static void onDbUpgradeTo505(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Redundant with the check in onUpgrade, and kept for direct callers.
        if (oldVersion < 505) {
            try {
                db.execSQL("alter table Account add column " +
                        "downloadSize integer;");

                // Set the initial value for this column to -1
                ContentValues cv = new ContentValues(1);
                // Only accounts that exist during the upgrade get -1. Accounts inserted later get
                // NULL unless a value is given, because the column has no default.
                cv.put("downloadSize", -1);
                db.update("Account", cv, null, null);
            } catch (SQLException e) {
                LogUtils.w(TAG, "Exception upgrading EmailProvider.db from v504 to v505", e);
            }
        }
    }

    /**
     * Adds the "maxSendSize" column to the account table.
     */
    public static void onDbUpgradeTo506(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The not null default 0 gives existing accounts 0 without a separate update.
        try {
            db.execSQL("alter table Account add column " +
                            "maxSendSize" +
                            " integer not null default 0;");
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v506", e);
        }
    }

    public static void onDbUpgradeTo507(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Shares its table creation with createTables through createAddressHistoryTable.
            createAddressHistoryTable(db);
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v507", e);
        }
    }

    public static void onDbUpgradeTo508(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Added with no default, so existing Policy rows read NULL for this column.
            db.execSQL("alter table Policy add column "
                    + "dontAllowSimpleDevicePassword integer");
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v508" + e);
        }
    }

    public static void onDbUpgradeTo509(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // For compose preference
            db.execSQL("alter table Account add column " +
                    "composer_preferences"
                    + " text;");

            // Set the initial value for this column to 0
            ContentValues cv = new ContentValues(1);
            // composer_preferences is declared text, so SQLite stores this integer 0 as the text
            // '0' in every existing account row.
            cv.put("composer_preferences", 0);
            db.update("Account", cv, null, null);
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v509", e);
        }
    }

    public static void onDbUpgradeTo510(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Eight Policy columns are added, none with a default. A failure partway keeps the
            // columns already added and skips the remaining ones in this step.
            db.execSQL("alter table Policy add column "
                    + "allowBluetooth integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowWiFi integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowStorageCard integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowTextMessaging integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowBrowser integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowConsumerEmail integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowInternetSharing integer");
            db.execSQL("alter table Policy add column "
                    + "dontAllowPop3Imap integer");
        } catch (SQLException e) {
            LogUtils.w(TAG, "Exception upgrading EmailProvider.db to v510" + e);
        }
    }

    // Databases at version 511 get the conversation upgrade applied again.
    public static void onDbUpgradeTo513(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 511 reruns the full conversation step. Version 512 passes through
        // untouched.
        if (oldVersion == 511) {
            onDbUpgradeTo504(db, oldVersion, newVersion);
        }
    }

    /**
     * Has no catch of its own, so any SQLException reaches onDbUpgradeTo502. The backfill gives
     * every existing account an empty certAlias and 0 for the three integer columns.
     */
    private static void alterSmimeColumsOnAccountsTable(SQLiteDatabase db) {
        db.execSQL("alter table Account add column "
                + "certAlias text;");
        db.execSQL("alter table Account add column "
                + "smimeFlags integer;");
        db.execSQL("alter table Account add column "
                + "signAlgorithm integer;");
        db.execSQL("alter table Account add column "
                + "encryptionAlgorithm integer;");

        ContentValues cv = new ContentValues();
        cv.put("smimeFlags", 0);
        cv.put("signAlgorithm", 0);
        cv.put("encryptionAlgorithm", 0);
        cv.put("certAlias", "");
        db.update("Account", cv, null, null);
    }

    /**
     * Adds the same four columns to Message, Message_Updates and Message_Deletes in turn, and
     * backfills each table right after its ALTERs. smimeSignature is not in the backfill, so
     * existing rows keep NULL there.
     */
    private static void alterSmimeColumsOnMessageTable(SQLiteDatabase db) {
        db.execSQL("alter table Message add "
                + "smimeFlags integer");
        db.execSQL("alter table Message add column "
                + "invalidRecipients"
                + " text");
        db.execSQL("alter table Message add "
                + "smimeStatus integer");
        db.execSQL("alter table Message add "
                + "smimeSignature text");

        // The 3 is only an initial capacity matching the three values put below.
        ContentValues cv = new ContentValues(3);
        cv.put("smimeFlags", 0);
        cv.put("invalidRecipients", "");
        cv.put("smimeStatus", 0);
        db.update("Message", cv, null, null);

        db.execSQL("alter table Message_Updates add "
                + "smimeFlags integer");
        db.execSQL("alter table Message_Updates"
                + " add column invalidRecipients"
                + " text");
        db.execSQL("alter table Message_Updates add "
                + "smimeStatus integer");
        db.execSQL("alter table Message_Updates add "
                + "smimeSignature text");

        cv = new ContentValues(3);
        cv.put("smimeFlags", 0);
        cv.put("invalidRecipients", "");
        cv.put("smimeStatus", 0);
        db.update("Message_Updates", cv, null, null);

        db.execSQL("alter table Message_Deletes add "
                + "smimeFlags integer");
        db.execSQL("alter table Message_Deletes"
                + " add column invalidRecipients"
                + " text");
        db.execSQL("alter table Message_Deletes add "
                + "smimeStatus integer");
        db.execSQL("alter table Message_Deletes add "
                + "smimeSignature text");

        cv = new ContentValues(3);
        cv.put("smimeFlags", 0);
        cv.put("invalidRecipients", "");
        cv.put("smimeStatus", 0);
        db.update("Message_Deletes", cv, null, null);
    }

    // Motorola-specific column definitions for the Account table
    public static final String ADD_MOTO_ACCOUNT_COLUMNS_DEFINITIONS = ", "
            + "motorolaFlags integer not null default 0"
            + ", certAlias text"
            + ", smimeFlags integer not null default 0"
            + ", signAlgorithm " + " integer not null default 0"
            + ", encryptionAlgorithm " + " integer not null default 0"
            + ", downloadSize integer"
            + ", maxSendSize integer not null default 0"
            + ", composer_preferences text";

    // Motorola-specific column definitions for the Policy table
    public static final String ADD_MOTO_POLICY_COLUMNS_DEFINITIONS = ", "
            + "dontAllowSimpleDevicePassword integer"
            + ", allowBluetooth integer"
            + ", dontAllowWiFi integer"
            + ", dontAllowStorageCard integer"
            + ", dontAllowTextMessaging integer"
            + ", dontAllowBrowser integer"
            + ", dontAllowConsumerEmail integer"
            + ", dontAllowInternetSharing integer"
            + ", dontAllowPop3Imap integer";

    // Motorola-specific column definitions for the Message table
    public static final String ADD_MOTO_MESSAGE_COLUMNS_DEFINITIONS = ", "
            + "motorolaFlags integer not null default 0"
            + ", retryCount integer not null default 0"
            + ", retryEerrorTimestamp integer not null default 0"
            + ", smimeFlags integer"
            + ", invalidRecipients text"
            + ", smimeStatus integer"
            + ", smimeSignature text"
            + ", importance integer"
            + ", motorola_subject TEXT"
            + ", motorola_deferredMailboxKey INTEGER"
            + ", motorola_conversationKey INTEGER";

    /**
     * Used by both createTables and the 507 step, so both paths create the same table.
     */
    public static void createAddressHistoryTable(SQLiteDatabase db) {
        AddressHistoryTable.create(db);
    }

}
