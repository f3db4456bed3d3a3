/*
 * Presents one stable cursor to the list while swapping the cursor beneath it. load builds a query
 * from the order, filter, query text and mailbox fields, opens it, and only then closes the old
 * cursor. Every move and getter passes straight to the current inner cursor, so column indexes
 * follow the projection that load used. setOrder and setSearchParams change those fields and call
 * requery, which reloads and then lets AbstractCursor notify its data set observers. A content
 * observer created on the main looper requeries on any conversation change until the cursor is
 * closed, and close removes that observer.
 */
package com.android.mail.browse;

import android.content.ContentUris;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.email.provider.EmailConversationCursor;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;
import com.android.mail.providers.UIProvider.ArrangedBySettings;
import com.android.mail.providers.UIProvider.SearchFilterSettings;
import com.motorola.email.provider.EmailThreadedConversationCursor;

/**
 * The conversation list of a mailbox: its Motorola_Conversation rows (motorola_conversation, in
 * the order chosen) wrapped in EmailThreadedConversationCursor; or, while a search runs, the
 * mailbox's messages that match it (uimessages/<mailbox>?query&filter&mailbox&order&view). A
 * change of order or search, or of any message, loads it again and tells its observers.
 */
public class ConversationCursor extends AbstractCursor {
    private static final String[] CONVERSATION_PROJECTION = aliased(
            com.motorola.emailcommon.provider.Conversation.LIST_PROJECTION);
    /**
     * The message rows fill the same UI columns. _id fills two of them and the constant 1 fills
     * another. The last expression packs two flag columns into one value, with the second shifted
     * 24 bits up: smime flags 3 and other flags 1 give 3 | 16777216 = 16777219.
     */
    private static final String[] MESSAGE_PROJECTION = aliased(new String[] { "_id",
            "mailboxKey", "accountKey", "displayName", "subject", "timeStamp", "flagRead",
            "flagFavorite", "flagAttachment", "flags", "snippet", "importance", "_id", "1",
            "fromList", "toList", "ccList", "smimeFlags | (motorolaFlags << 24)" });

    private final Context mContext;
    private final long mAccountId;
    private final long mMailboxId;
    private ArrangedBySettings mOrder = ArrangedBySettings.DATE_VIEW;
    private SearchFilterSettings mFilter = SearchFilterSettings.ALL;
    private String mQuery;
    private long mSearchMailboxId;
    private EmailConversationCursor mCursor;
    /**
     * The handler runs requery on the main thread. A change that arrives after close is ignored.
     */
    private final ContentObserver mObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!isClosed()) {
                        requery();
                    }
                }
            };

    /**
     * Renames column i to the i-th UI conversation column, so each source projection must list its
     * columns in that exact order. For example, entry 0 becomes "_id AS " followed by the first UI
     * column name.
     */
    private static String[] aliased(String[] columns) {
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i] + " AS " + UIProvider.CONVERSATION_COLUMNS[i];
        }
        return result;
    }

    public ConversationCursor(Context context, long accountId, long mailboxId) {
        mContext = context;
        mAccountId = accountId;
        mMailboxId = mailboxId;
        load();
        // Registered with descendants included, so a change under any conversation uri reloads the
        // list, including while a search is shown.
        context.getContentResolver().registerContentObserver(
                com.motorola.emailcommon.provider.Conversation.CONTENT_URI, true, mObserver);
    }

    private void load() {
        EmailConversationCursor old = mCursor;
        Uri uri;
        // In a search, the mailbox id goes both in the path and in the mailbox parameter. Order
        // and filter travel as enum ordinals, so reordering those enums changes what the provider
        // reads.
        if (isSearch()) {
            uri = Uri.parse(EmailContent.CONTENT_URI + "/uimessages/" + mSearchMailboxId)
                    .buildUpon().appendQueryParameter("query", mQuery)
                    .appendQueryParameter("filter", Integer.toString(mFilter.ordinal()))
                    .appendQueryParameter("mailbox", Long.toString(mSearchMailboxId))
                    .appendQueryParameter("order", Integer.toString(mOrder.ordinal()))
                    .appendQueryParameter("view",
                            Integer.toString(UIProvider.ViewBySettings.MESSAGES.ordinal()))
                    .build();
            mCursor = new EmailConversationCursor(mContext, mContext.getContentResolver()
                    .query(uri, MESSAGE_PROJECTION, null, null, null), null, mSearchMailboxId);
        } else {
            // Without a search, the selection limits rows to this account and mailbox, and the uri
            // asks for the conversation view.
            uri = com.motorola.emailcommon.provider.Conversation.CONTENT_URI.buildUpon()
                    .appendQueryParameter("order", Integer.toString(mOrder.ordinal()))
                    .appendQueryParameter("view",
                            Integer.toString(UIProvider.ViewBySettings.CONVERSATIONS.ordinal()))
                    .build();
            mCursor = new EmailThreadedConversationCursor(mContext, mContext.getContentResolver()
                    .query(uri, CONVERSATION_PROJECTION, com.motorola.emailcommon.provider
                            .Conversation.buildConversationListSelection(mAccountId, mMailboxId),
                            null, null), null, mMailboxId);
        }
        // The new inner cursor starts before its first row, so the position is reset to match. The
        // old cursor closes only after mCursor already points at the new one.
        mPos = -1;
        if (old != null) {
            old.close();
        }
    }

    /** Whether it holds its rows and is open, so that a list may show them. */
    public static boolean isCursorReadyToShow(ConversationCursor cursor) {
        return cursor != null && !cursor.isClosed() && cursor.mCursor != null;
    }

    public boolean isSearch() {
        // A null or empty query means the conversation list, and mSearchMailboxId then plays no
        // part in the query.
        return !TextUtils.isEmpty(mQuery);
    }

    public ArrangedBySettings getOrder() {
        return mOrder;
    }

    public void setOrder(ArrangedBySettings order) {
        mOrder = order;
        // Reloads at once, so each call runs a new query even when the order is unchanged.
        requery();
    }

    public SearchFilterSettings getSearchFilter() {
        return mFilter;
    }

    /** Runs the search (an empty query goes back to the conversations) and tells the observers. */
    public void setSearchParams(SearchFilterSettings filter, String query, long mailboxId) {
        mFilter = filter;
        mQuery = query;
        // All three fields are set before the single reload, so a query and its mailbox always
        // take effect together.
        mSearchMailboxId = mailboxId;
        requery();
    }

    /** The current row, with its uri and the participants of its conversation. */
    public Conversation getConversation() {
        Conversation conversation = new Conversation(this);
        // A search row is a single message and gets a uimessage uri, while a conversation row gets
        // a uiconvmessage uri. In both cases the id comes from column 0, so row id 42 gives
        // .../uiconvmessage/42.
        conversation.uri = ContentUris.withAppendedId(Uri.parse(EmailContent.CONTENT_URI
                + (isSearch() ? "/uimessage" : "/uiconvmessage")), getLong(0));
        // Read from the inner cursor's current row, which onMove keeps in step with this cursor.
        conversation.conversationInfo = mCursor.getConversationInfo();
        return conversation;
    }

    @Override
    public boolean requery() {
        // Reloads before the base class notifies, so observers that read on notification see the
        // new rows.
        load();
        return super.requery();
    }

    @Override
    public void close() {
        // Unregistering first stops a change from reloading while the inner cursor is being
        // closed.
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mCursor.close();
        super.close();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // The inner cursor's own move decides the result, so a position outside its rows fails
        // here too.
        return mCursor.moveToPosition(newPosition);
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }
}
