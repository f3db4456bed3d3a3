/*
 * Describes a conversation row from the conversation table of the email content provider. A row
 * holds per-conversation counts of incoming, outgoing, unread, favorite, attachment, invite and
 * per-priority messages, plus fields of one representative message. Objects are filled only by
 * reading: restore copies a CONTENT_PROJECTION cursor into the fields, and
 * restoreConversationWithId loads one row by id through EmailContent. For list screens,
 * LIST_PROJECTION computes summary columns in SQL, and buildConversationListSelection picks a
 * WHERE clause from the mailbox id using the selection constants.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

public final class Conversation extends EmailContent implements MotorolaEmailContent.ConversationColumns{

    public static final String TABLE_NAME = "Motorola_Conversation";
    
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/motorola_conversation");
    /**
     * The order must match the CONTENT_*_COLUMN indexes that restore relies on.
     */
    public static final String[] CONTENT_PROJECTION = { ID, ACCOUNT_KEY, MAILBOX_KEY, DISLPLAY_NAME, INCOMING_COUNT, OUTGOING_COUNT,
            UNREAD_COUNT, FAVORITE_COUNT, ATTACHMENT_COUNT, INVITE_COUNT,
            LOW_PRIORITY_COUNT, NORMAL_PRIORITY_COUNT, HIGH_PRIORITY_COUNT,
            MESSAGE_KEY, MESSAGE_MAILBOX_KEY, MESSAGE_DISPLAY_NAME, MESSAGE_TIMESTAMP, MESSAGE_FLAGS,
            MESSAGE_MOTOROLA_FLAGS, MESSAGE_FROM_LIST, MESSAGE_TO_LIST, MESSAGE_CC_LIST, MESSAGE_BCC_LIST,
            MESSAGE_SNIPPET
    };
    /**
     * Several entries are SQL expressions, so the cursor holds derived values. The unread test
     * gives 1 when no message is unread, the favorite and attachment tests give 1 when their count
     * is positive, and the sum gives the total message count. The priority case yields 1 for high
     * 0 and normal 3. The order differs from CONTENT_PROJECTION, so the CONTENT_*_COLUMN indexes
     * do not apply to this array.
     */
    public static final String[] LIST_PROJECTION = {
        ID,
        MESSAGE_MAILBOX_KEY,
        ACCOUNT_KEY,
        MESSAGE_DISPLAY_NAME,
        DISLPLAY_NAME, 
        MESSAGE_TIMESTAMP,
        UNREAD_COUNT +" == 0",
        FAVORITE_COUNT + " > 0",
        ATTACHMENT_COUNT + " > 0",
        MESSAGE_FLAGS,
        MESSAGE_SNIPPET,
        // Highest priority present in the conversation: 2 high, 1 normal, 0 low
        "case when " + HIGH_PRIORITY_COUNT + " > 0 then 2"
            + " else case when " + NORMAL_PRIORITY_COUNT + " > 0 then 1 else 0 end end", 
        MESSAGE_KEY,
        INCOMING_COUNT + " + " + OUTGOING_COUNT ,
        MESSAGE_FROM_LIST, 
        MESSAGE_TO_LIST, 
        MESSAGE_CC_LIST, 
        MESSAGE_MOTOROLA_FLAGS
    };
    
    /**
     * Keeps conversations that have at least one favorite and whose mailbox does not have Mailbox
     * type 6, using a subquery against the Mailbox table.
     */
    public static final String ALL_FAVORITE_SELECTION = FAVORITE_COUNT + " > 0"
            + " AND " + MAILBOX_KEY + " NOT IN ("
            + "SELECT _id FROM Mailbox WHERE type = 6)";
    private static final String INCOMMING_CONVERSATIONS_SELECTION = INCOMING_COUNT + " > 0";
    /**
     * Matches conversations in any mailbox of type 0 that also have at least one incoming message.
     */
    public static final String ALL_INBOX_SELECTION = MAILBOX_KEY + " IN ("
            + "SELECT _id FROM Mailbox WHERE type = 0)"
            + " AND " + INCOMMING_CONVERSATIONS_SELECTION;

    /**
     * Positions in CONTENT_PROJECTION, read by restore.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 1;
    public static final int CONTENT_MAILBOX_KEY_COLUMN = 2;
    public static final int CONTENT_DISLPLAY_NAME_COLUMN = 3;
    public static final int CONTENT_INCOMING_COUNT_COLUMN = 4;
    public static final int CONTENT_OUTGOING_COUNT_COLUMN = 5;
    public static final int CONTENT_UNREAD_COUNT_COLUMN = 6;
    public static final int CONTENT_FAVORITE_COUNT_COLUMN = 7;
    public static final int CONTENT_ATTACHMENT_COUNT_COLUMN = 8;
    public static final int CONTENT_INVITE_COUNT_COLUMN = 9;
    public static final int CONTENT_LOW_PRIORITY_COUNT_COLUMN = 10;
    public static final int CONTENT_NORMAL_PRIORITY_COUNT_COLUMN = 11;
    public static final int CONTENT_HIGH_PRIORITY_COUNT_COLUMN = 12;
    public static final int CONTENT_MESSAGE_KEY_COLUMN = 13;
    public static final int CONTENT_MESSAGE_MAILBOX_KEY_COLUMN = 14;
    public static final int CONTENT_MESSAGE_DISPLAY_NAME_COLUMN = 15;
    public static final int CONTENT_MESSAGE_TIMESTAMP_COLUMN = 16;
    public static final int CONTENT_MESSAGE_FLAGS_COLUMN = 17;
    public static final int CONTENT_MESSAGE_MOTOROLA_FLAGS_COLUMN = 18;
    public static final int CONTENT_MESSAGE_FROM_LIST_COLUMN = 19;
    public static final int CONTENT_MESSAGE_TO_LIST_COLUMN = 20;
    public static final int CONTENT_MESSAGE_CC_LIST_COLUMN = 21;
    public static final int CONTENT_MESSAGE_BCC_LIST_COLUMN = 22;
    public static final int CONTENT_MESSAGE_SNIPPET_COLUMN = 23;

    public long mAccountKey;
    public long mMailboxKey;
    public String mDisplayName;
    public int mIncomingCount;
    public int mOutgoingCount;
    public int mUnreadCount;
    public int mFavoriteCount;
    public int mAttachmentCount;
    public int mInviteCount;
    public int mLowPriorityCount;
    public int mNormalPriorityCount;
    public int mHighPriorityCount;
    public long mMessageKey;
    public long mMessageMailboxKey;
    public String mMessageDisplayName;
    public long mMessageTimestamp;
    public int mMessageFlags;
    public int mMessageMotorolaFlags;
    public String mMessageFromList;
    public String mMessageToList;
    public String mMessageCcList;
    public String mMessageBccList;
    public String mMessageSnippet;

    public Conversation() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /**
     * Assumes the cursor uses CONTENT_PROJECTION; a different projection such as LIST_PROJECTION
     * would assign the wrong values to the fields.
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        mMailboxKey = cursor.getLong(CONTENT_MAILBOX_KEY_COLUMN);
        mDisplayName = cursor.getString(CONTENT_DISLPLAY_NAME_COLUMN);
        mIncomingCount = cursor.getInt(CONTENT_INCOMING_COUNT_COLUMN);
        mOutgoingCount = cursor.getInt(CONTENT_OUTGOING_COUNT_COLUMN);
        mUnreadCount = cursor.getInt(CONTENT_UNREAD_COUNT_COLUMN);
        mFavoriteCount = cursor.getInt(CONTENT_FAVORITE_COUNT_COLUMN);
        mAttachmentCount = cursor.getInt(CONTENT_ATTACHMENT_COUNT_COLUMN);
        mInviteCount = cursor.getInt(CONTENT_INVITE_COUNT_COLUMN);
        mLowPriorityCount = cursor.getInt(CONTENT_LOW_PRIORITY_COUNT_COLUMN);
        mNormalPriorityCount = cursor.getInt(CONTENT_NORMAL_PRIORITY_COUNT_COLUMN);
        mHighPriorityCount = cursor.getInt(CONTENT_HIGH_PRIORITY_COUNT_COLUMN);
        mMessageKey = cursor.getLong(CONTENT_MESSAGE_KEY_COLUMN);
        mMessageMailboxKey = cursor.getLong(CONTENT_MESSAGE_MAILBOX_KEY_COLUMN);
        mMessageDisplayName = cursor.getString(CONTENT_MESSAGE_DISPLAY_NAME_COLUMN);
        mMessageTimestamp = cursor.getLong(CONTENT_MESSAGE_TIMESTAMP_COLUMN);
        mMessageFlags = cursor.getInt(CONTENT_MESSAGE_FLAGS_COLUMN);
        mMessageMotorolaFlags = cursor.getInt(CONTENT_MESSAGE_MOTOROLA_FLAGS_COLUMN);
        mMessageFromList = cursor.getString(CONTENT_MESSAGE_FROM_LIST_COLUMN);
        mMessageToList = cursor.getString(CONTENT_MESSAGE_TO_LIST_COLUMN);
        mMessageCcList = cursor.getString(CONTENT_MESSAGE_CC_LIST_COLUMN);
        mMessageBccList = cursor.getString(CONTENT_MESSAGE_BCC_LIST_COLUMN);
        mMessageSnippet = cursor.getString(CONTENT_MESSAGE_SNIPPET_COLUMN);
    }
    
    /**
     * An id of -1 returns null without querying; any other id is looked up by
     * EmailContent.restoreContentWithId with CONTENT_PROJECTION.
     */
    public static Conversation restoreConversationWithId(Context context, long id) {
        if(id == -1){
            return null;
        }
        return EmailContent.restoreContentWithId(context, Conversation.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }
    
    /**
     * Ids are concatenated into the SQL as numbers. For accountId 7 and mailboxId -4, the result
     * is "(favoriteCount > 0 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)) AND
     * accountKey == 7". For mailboxId 42, it is "mailboxKey == 42 AND incomingCount > 0". The -2
     * case ignores accountId.
     */
    public static String buildConversationListSelection(long accountId, long mailboxId){
        String selection = null;
        // -2: all inboxes, -4: all favorites; 0x1000000000000000L: combined account view
        if(mailboxId == -2L){
            selection = ALL_INBOX_SELECTION;
        } else if (mailboxId == -4L) {
            if(accountId == 0x1000000000000000L){
                selection = ALL_FAVORITE_SELECTION;
            } else {
                selection = "(" + ALL_FAVORITE_SELECTION + ")" + " AND " + ACCOUNT_KEY + " == " + accountId;
            }
        } else {
            // Any other id selects a single mailbox and drops conversations that have no incoming
            // messages.
            selection = MAILBOX_KEY + " == " + mailboxId
                    + " AND " + INCOMMING_CONVERSATIONS_SELECTION;
        }
        return selection;
    }
}
