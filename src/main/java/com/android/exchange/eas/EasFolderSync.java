/*
 * Applies the server's folder changes for one account to the Mailbox table. getRequestEntity sends
 * the stored folder sync key, and the base class's performOperation passes the reply to
 * handleResponse. handleResponse walks the reply and hands each Add, Update and Delete element to
 * change, then runs fixParents, and only then stores the new key. change writes rows selected by
 * serverId and accountKey and resets parentKey to -1. fixParents then rebuilds parentKey from
 * parentServerId, so it must run after all changes have been applied.
 */
package com.android.exchange.eas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;

import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * FolderSync: brings the account's mail folders into the Mailbox table (added, renamed, moved,
 * deleted since the account's folder sync key) and keeps the new key in Account.mSyncKey, the key
 * that the folder commands send. Returns 1, or the failing Status.
 */
public class EasFolderSync extends EasOperation {
    /**
     * Selection for one folder of one account; its two args are the server id and the account id
     * as a string.
     */
    private static final String WHERE_SERVER_ID = "serverId=? and accountKey=?";

    public EasFolderSync(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "FolderSync";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        final Serializer s = new Serializer();
        // With no stored key it sends "0", which under ActiveSync asks for the whole folder
        // hierarchy instead of the changes since a key.
        s.start(Tags.FOLDER_FOLDER_SYNC).data(Tags.FOLDER_SYNC_KEY,
                mAccount.mSyncKey != null ? mAccount.mSyncKey : "0").end().done();
        return makeEntity(s);
    }

    /** The app's type for an Exchange folder type; -1 for folders that hold no mail. */
    static int mailboxType(int easType) {
        // Example: Exchange type 2 becomes TYPE_INBOX, while an unlisted type such as 8 gives -1,
        // and change then adds no row for it.
        switch (easType) {
            case 1: case 12: return Mailbox.TYPE_MAIL;
            case 2: return Mailbox.TYPE_INBOX;
            case 3: return Mailbox.TYPE_DRAFTS;
            case 4: return Mailbox.TYPE_TRASH;
            case 5: return Mailbox.TYPE_SENT;
            case 6: return Mailbox.TYPE_OUTBOX;
            default: return -1;
        }
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException,
            CommandStatusException {
        final Parser p = new Parser(response.getInputStream()) {
            @Override
            public boolean parse() {
                return true;
            }
        };
        String syncKey = null;
        // Reads the reply as one flat stream of tags. A Status other than 1 throws at once, so
        // later changes, fixParents and the new key are all skipped, and performOperation turns
        // the Status into the result.
        while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
            if (p.tag == Tags.FOLDER_STATUS) {
                final int status = p.getValueInt();
                if (status != 1) {
                    throw new CommandStatusException(status);
                }
            } else if (p.tag == Tags.FOLDER_SYNC_KEY) {
                syncKey = p.getValue();
            } else if (p.tag == Tags.FOLDER_ADD || p.tag == Tags.FOLDER_UPDATE
                    || p.tag == Tags.FOLDER_DELETE) {
                change(p, p.tag);
            }
        }
        // The key is written only after every change and fixParents have run. If any of them
        // throws, the stored key stays old and the next FolderSync asks for the same changes
        // again.
        fixParents();
        if (syncKey != null) {
            mAccount.mSyncKey = syncKey;
            final ContentValues cv = new ContentValues(1);
            // Saved to the provider as well as to mAccount, so an account restored later by
            // another operation carries the new key.
            cv.put("syncKey", syncKey);
            mAccount.update(mContext, cv);
        }
        return 1;
    }

    private void change(Parser p, int kind) throws IOException {
        String serverId = null;
        String parentId = null;
        String name = null;
        int type = 1;
        // Collects the fields of one Add, Update or Delete until its end tag, skipping unknown
        // children whole. type starts at 1, so an Add without a Type becomes an ordinary mail
        // folder.
        while (p.nextTag(kind) != Parser.END) {
            if (p.tag == Tags.FOLDER_SERVER_ID) {
                serverId = p.getValue();
            } else if (p.tag == Tags.FOLDER_PARENT_ID) {
                parentId = p.getValue();
            } else if (p.tag == Tags.FOLDER_DISPLAY_NAME) {
                name = p.getValue();
            } else if (p.tag == Tags.FOLDER_TYPE) {
                type = p.getValueInt();
            } else {
                p.skipTag();
            }
        }
        final String[] args = { serverId, Long.toString(mAccount.mId) };
        // A Delete needs only the server id; any other fields it carried are ignored.
        if (kind == Tags.FOLDER_DELETE) {
            mContext.getContentResolver().delete(Mailbox.CONTENT_URI, WHERE_SERVER_ID, args);
            return;
        }
        final ContentValues cv = new ContentValues();
        cv.put("displayName", name);
        // A parent id of "0" is stored as "-1". parentKey is reset to -1 here and is set to the
        // parent's row id afterwards by fixParents.
        cv.put("parentServerId", "0".equals(parentId) ? "-1" : parentId);
        cv.put("parentKey", -1L);
        if (kind == Tags.FOLDER_UPDATE) {
            // An Update changes only the name, parentServerId and parentKey; type, flags and sync
            // settings stay as they were.
            mContext.getContentResolver().update(Mailbox.CONTENT_URI, cv, WHERE_SERVER_ID, args);
            return;
        }
        final int mailboxType = mailboxType(type);
        // An Add of a folder that holds no mail stops here, so that folder never gets a row.
        if (mailboxType < 0) {
            return;
        }
        cv.put("serverId", serverId);
        cv.put("accountKey", mAccount.mId);
        cv.put("type", mailboxType);
        // syncInterval is 1 when getDefaultSyncStateForType says the type syncs by default, else
        // 0.
        cv.put("syncInterval", Mailbox.getDefaultSyncStateForType(mailboxType) ? 1 : 0);
        cv.put("flagVisible", true);
        cv.put("flags", 0x58);
        // The local mailbox that setup made for this type (Inbox, Outbox) becomes this folder.
        if (mContext.getContentResolver().update(Mailbox.CONTENT_URI, cv,
                "serverId is null and type=? and accountKey=?",
                new String[] { Integer.toString(mailboxType), args[1] }) == 0) {
            // A row is inserted only when no local row of this type without a serverId exists. The
            // adopted row now has a serverId, so a second folder of the same type gets its own
            // row.
            mContext.getContentResolver().insert(Mailbox.CONTENT_URI, cv);
        }
    }

    /** Points each folder at its parent's row, and marks the parents that have children. */
    private void fixParents() {
        final Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                new String[] { "_id", "serverId", "flags" }, "accountKey=?",
                new String[] { Long.toString(mAccount.mId) }, null);
        // Without a cursor no parent link or flag is changed.
        if (c == null) {
            return;
        }
        try {
            // For each of the account's mailboxes, every row whose parentServerId equals this
            // row's serverId gets this row's _id as parentKey. The count of rows so updated then
            // sets or clears the value 3 in this row's flags. Example: row _id 7 with serverId "5"
            // and flags 0x58, with two children; the children get parentKey 7 and the row's flags
            // become 0x5B, while with no children they stay 0x58.
            while (c.moveToNext()) {
                final String[] args = { c.getString(1), Long.toString(mAccount.mId) };
                final ContentValues child = new ContentValues(1);
                child.put("parentKey", c.getLong(0));
                final int children = mContext.getContentResolver().update(Mailbox.CONTENT_URI,
                        child, "parentServerId=? and accountKey=?", args);
                final ContentValues parent = new ContentValues(1);
                parent.put("flags", children > 0 ? c.getInt(2) | 3 : c.getInt(2) & ~3);
                mContext.getContentResolver().update(Mailbox.CONTENT_URI, parent,
                        "_id=?", new String[] { c.getString(0) });
            }
        } finally {
            c.close();
        }
    }
}
