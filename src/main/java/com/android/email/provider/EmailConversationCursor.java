package com.android.email.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.android.mail.providers.ConversationInfo;
import com.android.mail.providers.Folder;

/**
 * A conversation list cursor that also gives, for its current row, the ConversationInfo that the
 * list shows (count, snippets, participants).
 */
public class EmailConversationCursor extends CursorWrapper {
    protected final Context mContext;
    protected final Folder mFolder;
    protected final long mMailboxId;

    public EmailConversationCursor(Context context, Cursor cursor, Folder folder, long mailboxId) {
        super(cursor);
        mContext = context;
        mFolder = folder;
        mMailboxId = mailboxId;
    }

    /** The info of the current row. */
    public ConversationInfo getConversationInfo() {
        return generateConversationInfo();
    }

    /** Count and snippet from the row itself; subclasses add the participants. */
    protected ConversationInfo generateConversationInfo() {
        ConversationInfo info = new ConversationInfo(getInt(getColumnIndex("numMessages")));
        String snippet = getString(getColumnIndex("snippet"));
        info.firstSnippet = snippet;
        info.lastSnippet = snippet;
        info.firstUnreadSnippet = snippet;
        return info;
    }
}
