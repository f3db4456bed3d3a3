/*
 * Builds a database at version 499 that has only the base tables and one row each in Account,
 * Mailbox, Message and Policy, then reads it through the provider's content URIs so that the
 * provider's upgrade runs on that file. The test checks four things: the new columns and their
 * defaults, the conversation row derived from the single message, the mailbox counts, and the
 * version stored afterwards. firstRow is the one reader behind every content check.
 */
package com.android.email.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailProviderUpgradeTest {
    private static String firstRow(Context context, String path, String... projection) {
        Cursor c = context.getContentResolver().query(
                Uri.parse("content://" + EmailContent.AUTHORITY + "/" + path), projection, null,
                null, null);
        StringBuilder sb = new StringBuilder();
        c.moveToFirst();
        for (int i = 0; i < projection.length; i++) {
            sb.append(i == 0 ? "" : ",").append(c.getString(i));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void databaseWithoutVendorColumnsUpgradesAndThreadsItsMessages() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(EmailProvider.DATABASE_NAME), null);
        // Only the base tables are created here, so every vendor column that the assertions read
        // must come from the upgrade.
        EmailProvider.createBaseTables(db, "", "", "");
        db.execSQL("INSERT INTO Account (emailAddress) VALUES ('me@x.com')");
        db.execSQL("INSERT INTO Mailbox (accountKey, type) VALUES (1, 0)");
        db.execSQL("INSERT INTO Message (mailboxKey, accountKey, subject, timeStamp, flagLoaded)"
                + " VALUES (1, 1, 'Re: Old news', 5, 1)");
        db.execSQL("INSERT INTO Policy (passwordMode) VALUES (0)");
        // A version below DATABASE_VERSION, with the handle closed, leaves the provider to open
        // the file on its first query and upgrade it.
        db.setVersion(499);
        db.close();

        // The upgrade is expected to take "Re: Old news" and store "Old news" as the stripped
        // subject, link the message to conversation 1, give the new flag columns 0, and leave the
        // last column empty.
        assertEquals("Old news,1,0,1,0,0,",
                firstRow(context, "message/1", "motorola_subject", "motorola_conversationKey",
                        "motorolaFlags", "importance", "smimeFlags", "retryEerrorTimestamp",
                        "invalidRecipients"));
        // The one message yields one conversation row: mailbox 1, the stripped subject as its
        // name, one incoming message, and message 1 as its key.
        assertEquals("1,Old news,1,1", firstRow(context, "motorola_conversation",
                "mailboxKey", "displayName", "incomingCount", "messageKey"));
        assertEquals("1,1", firstRow(context, "mailbox/1", "messageCount", "unreadCount"));
        assertEquals("-1,0,0,0", firstRow(context, "account/1", "downloadSize", "maxSendSize",
                "smimeFlags", "composer_preferences"));
        assertEquals("null,null", firstRow(context, "policy/1", "dontAllowSimpleDevicePassword",
                "dontAllowPop3Imap"));
        assertEquals(0, context.getContentResolver().query(Uri.parse("content://"
                + EmailContent.AUTHORITY + "/motorola_address_history"), null, null, null, null)
                .getCount());
        // Reopening read-only shows that the raised version was written to the file, not just used
        // in memory.
        db = SQLiteDatabase.openDatabase(context.getDatabasePath(EmailProvider.DATABASE_NAME)
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(EmailProvider.DATABASE_VERSION, db.getVersion());
        db.close();
    }
}
