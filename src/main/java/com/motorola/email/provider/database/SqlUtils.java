/*
 * Builds SQL text used by the schema and trigger code. It provides visibility conditions on
 * trigger rows, CASE WHEN builders, a mailbox-type subquery, index creation with generated names,
 * and column addition that reports failure through its return value. Every fragment is built by
 * plain string concatenation with no quoting. Callers must pass identifiers or SQL expressions,
 * not arbitrary values.
 */
package com.motorola.email.provider.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.provider.MotorolaEmailContent;

public final class SqlUtils {

    private static final String TAG = "SqlUtils";

    /**
     * These are the flagLoaded values that make a new row count as invisible. The list is spliced
     * directly into the IN (...) clauses below.
     */
    private static final String UNLOADED_MESSAGES_SELECTION = "0, 3";

    /**
     * Visible means there is no deferred mailbox key and flagLoaded is outside the unloaded list.
     * The invisible selection is its exact negation, so for a non-NULL flagLoaded exactly one of
     * the two matches. A NULL flagLoaded makes both IN tests NULL, so only the mailbox-key half
     * can decide.
     */
    static final String NEW_VISIBLE_MESSAGE_SELECTION = "(NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(" +
            UNLOADED_MESSAGES_SELECTION + "))";

    static final String NEW_INVISIBLE_MESSAGE_SELECTION =
            "(NEW.motorola_deferredMailboxKey IS NOT NULL OR NEW.flagLoaded IN(" + UNLOADED_MESSAGES_SELECTION + "))";

    /**
     * For OLD rows, visibility is judged by whether the row has a conversation key, not by
     * flagLoaded.
     */
    static final String OLD_VISIBLE_MESSAGE_SELECTION = "OLD.motorola_conversationKey IS NOT NULL";

    static final String OLD_INVISIBLE_MESSAGE_SELECTION = "OLD.motorola_conversationKey IS NULL";

    private SqlUtils() {
    }

    static String caseWhen(String condition, String then, String elseValue) {
        return "CASE WHEN " + condition + " THEN " + then + " ELSE " + elseValue + " END";
    }

    /**
     * Each branch goes on its own line, indented by the given size plus four spaces. For example,
     * caseWhen(4, "a", "b", "c") yields CASE WHEN a, then a newline and 8 spaces before THEN b,
     * the same before ELSE c, and the same before END.
     */
    static String caseWhen(int indentation, String condition, String then, String elseValue) {
        String identationString = SqlUtils.createIdentation(indentation);
        identationString += "    ";
        return "CASE WHEN " + condition + "\n" + identationString + "THEN " + then + "\n"
                + identationString + "ELSE " + elseValue + "\n" + identationString + "END";
    }

    /**
     * A size of zero or less yields an empty string.
     */
    static String createIdentation(int size) {
        final StringBuilder indentationBuilder = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            indentationBuilder.append(" ");
        }

        return indentationBuilder.toString();
    }

    /**
     * If no Mailbox row has that _id, the subquery yields NULL and the comparison is NULL, which a
     * WHERE or CASE treats as not true.
     */
    static String isSentMailbox(String mailboxId) {
        return ( SqlUtils.getMailboxType(mailboxId) + " = 5" );
    }

    static String getMailboxType(String mailboxId) {
        return ("(SELECT type FROM Mailbox WHERE " +
                "_id = " +  mailboxId + ")");
    }

    /**
     * The index name joins a fixed prefix, the lowercased table, column1 as given, and each extra
     * column lowercased, all with underscores. IF NOT EXISTS makes a repeated call with the same
     * arguments a no-op.
     */
    static void createIndex(SQLiteDatabase db, String table, String column1, String... columns) {
        StringBuilder builder = new StringBuilder("CREATE INDEX IF NOT EXISTS ");
        builder.append("motorola_").append(table.toLowerCase()).append("_").append(column1);
        for (String column : columns) {
            builder.append("_").append(column.toLowerCase());
        }

        builder.append(" ON ").append(table).append("(");
        builder.append(column1);
        for (String column : columns) {
            builder.append(", ").append(column);
        }
        builder.append(");");

        db.execSQL(builder.toString());
    }

    interface AT extends EmailContent.AttachmentColumns {}

    interface P extends EmailContent.PolicyColumns {}

    interface MB extends EmailContent.MailboxColumns {}

    interface A extends EmailContent.AccountColumns {}

    interface MMB extends EmailContent.MailboxColumns {}

    interface C extends MotorolaEmailContent.ConversationColumns {}

    interface M extends EmailContent.MessageColumns {
        String ID = "_id";
    }

    /**
     * Returns false instead of throwing when the ALTER fails, for example on a duplicate column.
     * dbVersion is used only in the log message.
     */
    static boolean addColumn(SQLiteDatabase db, int dbVersion, String tableName, String columnDef) {
        boolean result;
        try {
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnDef;
            db.execSQL(sql);
            result = true;
        } catch (SQLException e) {
            logException(e, dbVersion);
            result = false;
        }

        return result;
    }

    /**
     * Counts rows whose flagLoaded is in (2,1); the unread count also requires flagRead == 0.
     */
    private static void fixMailboxMessageCounters(SQLiteDatabase db) {
        final String msgCountSelection = "SELECT COUNT(*) FROM Message WHERE Message.mailboxKey = Mailbox._id AND flagLoaded IN (2,1)";
        final String msgCountUpdateSql = "UPDATE Mailbox SET " +
                "messageCount = (" + msgCountSelection + "), " +
                "unreadCount = (" + msgCountSelection + " AND " +
                "flagRead == 0)";
        // Non-outbox mailboxes first
        db.execSQL(msgCountUpdateSql + " WHERE type != 4");
        // Outbox mailboxes also count the totals of the other outboxes of the same account
        final String virtualOutboxMsgSelection = " (SELECT TOTAL(MB2.messageCount" +
                ") FROM Mailbox MB2" +
                " WHERE Mailbox.accountKey = MB2.accountKey" +
                " AND MB2.type = 4 AND MB2._id != Mailbox._id)";
        final String virtualOutboxUnreadMsgSelection = " (SELECT TOTAL(MB2.unreadCount" +
                ") FROM Mailbox MB2 WHERE Mailbox.accountKey" +
                " = MB2.accountKey AND MB2.type = 4 AND MB2._id != Mailbox._id)";
        // Outboxes are recounted first, so the next statement adds the freshly recounted totals of
        // the account's other type-4 mailboxes. TOTAL gives 0.0 when there are none.
        db.execSQL(msgCountUpdateSql + " WHERE type == 4");
        db.execSQL("UPDATE Mailbox SET messageCount = " +
                "messageCount + " + virtualOutboxMsgSelection +
                ", unreadCount = " +
                "unreadCount +  " + virtualOutboxUnreadMsgSelection +
                " WHERE type == 4");
    }

    /**
     * Treats dbVersion as the target version. For example, 505 logs "from version 504 to 505".
     */
    private static void logException(SQLException e, int dbVersion) {
        Log.w(TAG, "Exception applying Motorola changes to EmailProvider.db from version "
                + (dbVersion - 1) + " to " + dbVersion + " " + e);
    }
}
