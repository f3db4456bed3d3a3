/*
 * Builds the conversation rows of a list and fills each row's participant info from the individual
 * messages in that conversation. The constructor runs one query over all messages, sorted by
 * conversation key and then by id, both descending. It records, for each key, the cursor position
 * of its first message and how many rows in a row share that key, and it caches each mailbox's
 * type. generateConversationInfo, which the superclass calls for the current conversation row,
 * looks up that row's _id in this index. It then walks the matching block of the message cursor
 * and adds one participant per message. close releases the message cursor together with the parent
 * cursor.
 */
package com.motorola.email.provider;

import android.content.Context;
import android.database.Cursor;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.android.email.provider.EmailConversationCursor;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Folder;
import com.android.mail.providers.ParticipantInfo;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;

import java.util.HashMap;

/**
 * Conversation cursor that builds the participant list of each conversation
 * from the messages sharing its conversation key.
 */
public class EmailThreadedConversationCursor extends EmailConversationCursor {
    private static final String TAG = LogTag.getLogTag();
    /**
     * Message-level cursor opened in the constructor and kept open so generateConversationInfo can
     * seek into it again and again; it is released in close.
     */
    private Cursor mConversationCursor;
    private Context mContext = null;
    //key -> conversation key
    HashMap<Long, ConversationCursorMetaInfo> mConvKeyIndex = new HashMap<Long, ConversationCursorMetaInfo>();
    //key -> mailbox key, value -> mailbox type
    HashMap<Integer, Integer> mMailBoxTypeMap = new HashMap<Integer, Integer>();
    /**
     * The column order here must match the *_INDEX constants below, because rows are read from the
     * message cursor by position.
     */
    String[] projections = new String[] {
            "flagRead",
            "flagFavorite",
            "displayName",
            "fromList",
            "motorola_conversationKey",
            "mailboxKey"
    };
    private static final int FLAG_READ_INDEX = 0;
    private static final int FLAG_FAVORITE_INDEX = 1;
    private static final int DISPLAY_NAME_INDEX = 2;
    private static final int FROM_LIST_INDEX = 3;
    private static final int CONV_KEY_INDEX = 4;
    private static final int MAILBOX_KEY_INDEX = 5;
    /**
     * Describes one conversation's block of rows in the message cursor: mIndex is the 0-based
     * position of its first row and mCount is how many rows follow. The constructor always
     * overwrites the -1 defaults.
     */
    private class  ConversationCursorMetaInfo {
        public int mIndex = -1;
        public int mCount = -1;
        public ConversationCursorMetaInfo(final int index, final int count) {
            mIndex = index;
            mCount = count;
        }
    }
    public EmailThreadedConversationCursor(Context context, Cursor cursor, Folder folder, long mailboxId) {
        super(context, cursor, folder, mailboxId);
        mContext = context;
        // Sorting on the conversation key first keeps every conversation's messages next to each
        // other, which the grouping loop below relies on. Within a block, rows run from the
        // highest _id down.
        final String sortBy = "motorola_conversationKey desc, _id desc";
        mConversationCursor = mContext.getContentResolver().query(
                MotorolaEmailProvider.UI_MESSAGES_URI,
                projections,
                null, null, sortBy);
        // An empty result leaves the index empty, so every later lookup falls back to the row's
        // numMessages.
        if (mConversationCursor.moveToFirst()) {
            int count = 0;
            int index = 0;
            int recordIndex = 0;
            // Seeded with the first row's key, so the first pass takes the else branch and count
            // goes from 0 to 1.
            long convCookie = mConversationCursor.getLong(CONV_KEY_INDEX);
            do {
                final long tempconvCookie = mConversationCursor.getLong(CONV_KEY_INDEX);
                final int mailBoxkey = mConversationCursor.getInt(MAILBOX_KEY_INDEX);
                // Each distinct mailbox's type is looked up only once here, so the per-message
                // loop in generateConversationInfo needs only a map read.
                if (!mMailBoxTypeMap.containsKey(mailBoxkey)) {
                    int mailBoxType = Mailbox.getMailboxType(mContext, mailBoxkey);
                    mMailBoxTypeMap.put(mailBoxkey, mailBoxType);
                }
                // Example: the keys 9, 9, 7 give a key change at row 2. Key 9 is stored as (0, 2),
                // and a new block starts at index 2 with a count of 1.
                if (convCookie != tempconvCookie) {
                    mConvKeyIndex.put(convCookie,
                            new ConversationCursorMetaInfo(index, count));
                    // reset for a new fresh start.
                    count = 1;
                    index = recordIndex;
                    convCookie = tempconvCookie;
                } else {
                    count++;
                }
                recordIndex++;
            } while(mConversationCursor.moveToNext());
            // The last block never meets a key change inside the loop, so it is stored here; for
            // the keys 9, 9, 7 that is 7 as (2, 1).
            mConvKeyIndex.put(convCookie, new ConversationCursorMetaInfo(index, count));
        }
    }
    @Override
    public void close() {
        // Closes the superclass cursor first, then the separately queried message cursor.
        super.close();
        if (mConversationCursor != null) {
            mConversationCursor.close();
        }
    }
    @Override
    protected ConversationInfo generateConversationInfo() {
        // numMessages is used as the participant count only when the index has no entry for this
        // _id.
        final int numMessages = getInt(getColumnIndex("numMessages"));
        final long convId = getLong(getColumnIndex("_id"));
        //Let us handle the boundary condition as well
        //otherwise app will exception out.
        ConversationCursorMetaInfo metaInfo = mConvKeyIndex.get(convId);
        ConversationInfo convInfo = new ConversationInfo(metaInfo == null ? (numMessages) : (metaInfo.mCount));
        // All three snippet fields take the same snippet column.
        convInfo.firstSnippet = getString(getColumnIndex("snippet"));
        convInfo.lastSnippet = getString(getColumnIndex("snippet"));
        convInfo.firstUnreadSnippet = getString(getColumnIndex("snippet"));
        if (metaInfo == null) {
            LogUtils.wtf(TAG, "ConversationInfo is null. check it. ConvId =" + convId);
        } else {
            // defence in case metaInfo.mCount != numMessages
            final int count = metaInfo.mCount;
            // The message cursor is shared between calls, so each call seeks to its block's start
            // instead of relying on where the last call left it.
            if (!mConversationCursor.moveToPosition(metaInfo.mIndex)) {
                LogUtils.wtf(TAG, "Failed to move to a position, return");
            } else {
                if (count != numMessages) {
                    LogUtils.w(TAG, "Mismatch of count for convId = %s, count = %s, numMessages = %s",
                            convId, count, numMessages);
                }
                // The loop is bounded by the indexed count, not numMessages, so it visits exactly
                // the rows that belong to this block.
                for (int i = 0, len = count; i < len; i++) {
                    final boolean read = mConversationCursor.getInt(FLAG_READ_INDEX) != 0;
                    final boolean favorite = mConversationCursor.getInt(FLAG_FAVORITE_INDEX) != 0;
                    final int mailBoxkey = mConversationCursor.getInt(MAILBOX_KEY_INDEX);
                    boolean isSent = false;
                    // A mailbox that is missing from the type map counts as not sent.
                    if (mMailBoxTypeMap.containsKey(mailBoxkey)) {
                        isSent = Mailbox.TYPE_SENT == mMailBoxTypeMap.get(mailBoxkey);
                    }
                    final String fromList =  mConversationCursor.getString(FROM_LIST_INDEX);
                    String contactName;
                    // For a message in a Sent mailbox, the name is the friendly form of the first
                    // address in fromList. Otherwise, or when that list gives no address, the
                    // displayName column is used.
                    if (isSent) {
                        Address[] addresses = Address.fromHeader(fromList);
                        if (addresses != null && addresses.length != 0) {
                            contactName = addresses[0].toFriendly();
                        } else {
                            contactName =  mConversationCursor.getString(DISPLAY_NAME_INDEX);
                        }
                    } else {
                        contactName =  mConversationCursor.getString(DISPLAY_NAME_INDEX);
                    }
                    // Parse from explicitly to extract email address.
                    String fromAddress = null;
                    // Only the first RFC 822 token's address is kept. A non-null list that yields
                    // no tokens is used whole, and a null list leaves the address null.
                    if (fromList != null) {
                        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(fromList);
                        if (tokens.length > 0) {
                            fromAddress = tokens[0].getAddress();
                        } else {
                            LogUtils.d(TAG, "Couldn't parse email address");
                            fromAddress = fromList; // Better than no address at all?
                        }
                    }
                    final ParticipantInfo message = new ParticipantInfo(contactName, fromAddress, 0, read);
                    convInfo.addParticipant(message);
                    // Advances to the next row of the block; the loop ends on the count, not on
                    // the result of this call.
                    mConversationCursor.moveToNext();
                }
            }
        }
        return convInfo;
    }
}
