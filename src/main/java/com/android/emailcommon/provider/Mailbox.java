/*
 * Represents one mailbox row and gathers the lookups callers need around it: by id, by account and
 * type, by message, and the type alone. toContentValues writes the editable columns, while restore
 * also reads messageCount and unreadCount, so saving a Mailbox never overwrites the counts.
 * createSyncBundle builds the extras for a sync request of one mailbox, and CREATOR rebuilds a
 * Mailbox from a Parcel.
 */
package com.android.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** A folder of an account. Its messageCount and unreadCount are kept by the database. */
public class Mailbox extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Mailbox";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
    /** mailboxCount/<id>: one row whose first column is the mailbox's message count. */
    public static final Uri MESSAGE_COUNT_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/mailboxCount");
    /**
     * Key under which createSyncBundle stores the mailbox id.
     */
    public static final String SYNC_EXTRA_MAILBOX_ID = "__mailboxId__";

    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_PARENT = 2;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;
    public static final int TYPE_STARRED = 9;
    public static final int TYPE_UNREAD = 10;

    public String mDisplayName;
    public String mServerId;
    public String mParentServerId;
    public long mParentKey;
    public long mAccountKey;
    public int mType;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mSyncTime;
    /**
     * New mailboxes start visible until restore reads the stored value.
     */
    public boolean mFlagVisible = true;
    public int mFlags;
    public int mMessageCount;
    public int mUnreadCount;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, null, id);
    }

    /**
     * Works in two steps: findMailboxOfType picks the id, and -1 returns null without a second
     * query.
     */
    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        long id = findMailboxOfType(context, accountId, type);
        return id == -1 ? null : restoreMailboxWithId(context, id);
    }

    /** The id of the account's first mailbox of that type, or -1. */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        // Sorted by _id, so when an account has several mailboxes of one type the lowest id wins.
        Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION,
                "accountKey=? AND type=?",
                new String[] { Long.toString(accountId), Integer.toString(type) }, "_id");
        // A null or empty cursor gives -1, and the finally closes the cursor even if reading the
        // id throws.
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The mailbox's type, or -1 when there is no such mailbox. */
    public static int getMailboxType(Context context, long mailboxId) {
        // -1 lies outside the TYPE_ values, which run from 0 to 10, so it cannot be mistaken for a
        // real type.
        Mailbox mailbox = restoreMailboxWithId(context, mailboxId);
        return mailbox == null ? -1 : mailbox.mType;
    }

    public static Mailbox getMailboxForMessageId(Context context, long messageId) {
        // Looks up the message first and then its mailbox through mMailboxKey; a missing message
        // gives null.
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, messageId);
        return msg == null ? null : restoreMailboxWithId(context, msg.mMailboxKey);
    }

    /** Mail folders sync by default; calendars, contacts and the like do not. */
    public static boolean getDefaultSyncStateForType(int type) {
        // True for INBOX, MAIL, DRAFTS, OUTBOX, SENT and TRASH; for example, TYPE_JUNK (7),
        // TYPE_SEARCH and any unknown number give false.
        return type == TYPE_INBOX || type == TYPE_MAIL || type == TYPE_DRAFTS
                || type == TYPE_OUTBOX || type == TYPE_SENT || type == TYPE_TRASH;
    }

    public static Bundle createSyncBundle(long mailboxId) {
        Bundle extras = new Bundle();
        extras.putLong(SYNC_EXTRA_MAILBOX_ID, mailboxId);
        // Marks the request as user-started and expedited, so the sync framework runs it ahead of
        // scheduled syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        return extras;
    }

    @Override
    public ContentValues toContentValues() {
        // Leaves out _id, messageCount and unreadCount, so an update changes neither the row id
        // nor the counts.
        ContentValues v = new ContentValues();
        v.put("displayName", mDisplayName);
        v.put("serverId", mServerId);
        v.put("parentServerId", mParentServerId);
        v.put("parentKey", mParentKey);
        v.put("accountKey", mAccountKey);
        v.put("type", mType);
        v.put("syncKey", mSyncKey);
        v.put("syncLookback", mSyncLookback);
        v.put("syncInterval", mSyncInterval);
        v.put("syncTime", mSyncTime);
        v.put("flagVisible", mFlagVisible);
        v.put("flags", mFlags);
        return v;
    }

    @Override
    public void restore(Cursor c) {
        // Resets the base URI so the object refers to the mailbox table however it was created.
        mBaseUri = CONTENT_URI;
        mId = lng(c, "_id");
        mDisplayName = str(c, "displayName");
        mServerId = str(c, "serverId");
        mParentServerId = str(c, "parentServerId");
        mParentKey = lng(c, "parentKey");
        mAccountKey = lng(c, "accountKey");
        mType = num(c, "type");
        mSyncKey = str(c, "syncKey");
        mSyncLookback = num(c, "syncLookback");
        mSyncInterval = num(c, "syncInterval");
        mSyncTime = lng(c, "syncTime");
        // Stored as a number; any nonzero value reads as visible.
        mFlagVisible = num(c, "flagVisible") != 0;
        mFlags = num(c, "flags");
        mMessageCount = num(c, "messageCount");
        mUnreadCount = num(c, "unreadCount");
    }

    public static final Parcelable.Creator<Mailbox> CREATOR = new Parcelable.Creator<Mailbox>() {
        @Override
        public Mailbox createFromParcel(Parcel in) {
            // Fills a new Mailbox from the parcel through readFromParcel.
            return readFromParcel(in, new Mailbox());
        }

        @Override
        public Mailbox[] newArray(int size) {
            return new Mailbox[size];
        }
    };
}
