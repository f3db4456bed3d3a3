/*
 * Holds the save, update, delete and restore logic shared by the provider's row classes. Each
 * subclass supplies toContentValues, writing its fields as column values, and restore, reading
 * them back from a cursor; both must use the same column names. restoreContentWithId and
 * restoreAll query rows, build instances reflectively and call restore. save inserts or updates
 * depending on mId. Parcels reuse the same pair: writeToParcel sends the id and values, and
 * readFromParcel turns them into a one-row cursor for restore.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.motorola.emailcommon.provider.AddressHistory;

import java.util.ArrayList;

/**
 * Base of the rows that EmailProvider stores: each subclass maps its table's columns to fields.
 * It declares no static column names, since subclasses use their column interfaces unqualified.
 */
public abstract class EmailContent {
    /**
     * Every content URI of the row classes is built on this authority.
     */
    public static final String AUTHORITY = "com.android.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String[] ID_PROJECTION = new String[] { "_id" };

    /**
     * Set by each subclass's constructor and restore, and joined with mId by getUri.
     */
    public Uri mBaseUri;
    /**
     * -1 marks a row that has not been inserted; save replaces it with the id the provider
     * assigns.
     */
    public long mId = -1;

    /** Sets up the URIs that depend on the provider being present. */
    public static synchronized void init(Context context) {
        // Synchronized on the class, so concurrent callers run this one at a time.
        AddressHistory.initAddressHistory();
    }

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    public Uri getUri() {
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    public boolean isSaved() {
        return mId != -1;
    }

    public long getId() {
        return mId;
    }

    /** Inserts the row when it is new, else writes all its values over the stored row. */
    public Uri save(Context context) {
        // An update writes every value, not only the changed ones. An insert takes the id from the
        // second path segment of the returned URI, so .../account/7 gives 7.
        if (isSaved()) {
            update(context, toContentValues());
            return getUri();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    /**
     * An unsaved row has no URI to update, so this throws UnsupportedOperationException.
     */
    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    /**
     * Static forms for a row known only by its base URI and id, without loading it.
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id),
                contentValues, null, null);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        return context.getContentResolver().delete(ContentUris.withAppendedId(baseUri, id),
                null, null);
    }

    /**
     * Needs a public no-argument constructor; reflection failures surface as
     * IllegalStateException. Only the cursor's current row is read.
     */
    public static <T extends EmailContent> T getContent(Context context, Cursor cursor,
            Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null both when the query gives no cursor and when no row matches; the cursor is
     * closed in every case.
     */
    public static <T extends EmailContent> T restoreContentWithId(Context context,
            Class<T> klass, Uri contentUri, String[] contentProjection, long id) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(contentUri, id),
                contentProjection, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? getContent(context, c, klass) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Restores every matching row in cursor order, and a null cursor gives an empty array. The
     * empty argument only fixes the element type for toArray.
     */
    static <T extends EmailContent> T[] restoreAll(Context context, Class<T> klass, Uri uri,
            String[] projection, String selection, String[] args, T[] empty) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, args, null);
        ArrayList<T> list = new ArrayList<T>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(getContent(context, c, klass));
                }
            } finally {
                c.close();
            }
        }
        return list.toArray(empty);
    }

    /** A sync key of null, empty or "0" means that the first sync has not been done. */
    public static boolean isInitialSyncKey(String syncKey) {
        // Example: null, "" and "0" return true, while "1" returns false.
        return syncKey == null || syncKey.isEmpty() || syncKey.equals("0");
    }

    /**
     * Column names for building selections outside the row classes; restore and toContentValues
     * use string literals with the same values.
     */
    public interface AccountColumns {
        String EMAIL_ADDRESS = "emailAddress";
        String FLAGS = "flags";
        String POLICY_KEY = "policyKey";
    }

    public interface HostAuthColumns {
        String PROTOCOL = "protocol";
    }

    public interface MailboxColumns {
        String ACCOUNT_KEY = "accountKey";
        String TYPE = "type";
        String MESSAGE_COUNT = "messageCount";
        String UNREAD_COUNT = "unreadCount";
    }

    public interface MessageColumns {
        String MAILBOX_KEY = "mailboxKey";
        String FLAG_READ = "flagRead";
        String FLAG_LOADED = "flagLoaded";
    }

    public interface BodyColumns {
        String MESSAGE_KEY = "messageKey";
    }

    public interface AttachmentColumns {
        String MESSAGE_KEY = "messageKey";
    }

    public interface PolicyColumns {
        String PASSWORD_MODE = "passwordMode";
    }

    /**
     * Rows carry no file descriptors, so 0.
     */
    public int describeContents() {
        return 0;
    }

    /** A Parcelable row goes as its id and values; readFromParcel restores it. */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        // Only what toContentValues returns travels. Transient fields, and columns read but not
        // written such as Message.mMotorolaSubject, are lost in a Parcel.
        dest.writeParcelable(toContentValues(), flags);
    }

    /**
     * Reads in the order writeToParcel wrote: the id, then the values.
     */
    static <T extends EmailContent> T readFromParcel(Parcel in, T content) {
        long id = in.readLong();
        // readParcelable needs a class loader that knows ContentValues.
        Cursor c = cursorOf(id, in.readParcelable(ContentValues.class.getClassLoader()));
        content.restore(c);
        // restore copies the values into fields, so the cursor can be closed right away.
        c.close();
        return content;
    }

    /** One row holding the values and the id, for restoring a row that came in a Parcel. */
    static Cursor cursorOf(long id, ContentValues values) {
        // "_id" is appended last, so the loop below stops one short of it and the id is added
        // separately.
        ArrayList<String> names = new ArrayList<String>(values.keySet());
        names.add("_id");
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                names.toArray(new String[0]), 1);
        ArrayList<Object> row = new ArrayList<Object>();
        for (int i = 0; i < names.size() - 1; i++) {
            Object value = values.get(names.get(i));
            // Booleans become 1 or 0 so that getInt in num can read them, since restore reads
            // flags as ints and tests them against 0.
            row.add(value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value);
        }
        row.add(id);
        c.addRow(row);
        // restore reads the current row without moving the cursor, so the cursor must already be
        // on that row.
        c.moveToFirst();
        return c;
    }

    /**
     * A column missing from the cursor gives null here and 0 in lng and num, so restore works with
     * partial projections.
     */
    static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    static long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    static int num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    /** A row of the Message table; mText and mHtml are a new message's body, saved with it. */
    public static class Message extends EmailContent {
        public static final String TABLE_NAME = "Message";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        public static final Uri SYNCED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        /**
         * Values of mFlagLoaded, which holds one of them rather than bits.
         */
        public static final int FLAG_LOADED_UNLOADED = 0;
        public static final int FLAG_LOADED_COMPLETE = 1;
        public static final int FLAG_LOADED_PARTIAL = 2;
        public static final int FLAG_LOADED_DELETED = 3;
        /**
         * Bits of mFlags; setFlags keeps at most one of the reply and forward bits.
         */
        public static final int FLAG_TYPE_REPLY = 1;
        public static final int FLAG_TYPE_FORWARD = 1 << 1;
        public static final int FLAG_INCOMING_MEETING_INVITE = 1 << 2;

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        public boolean mFlagRead;
        public int mFlagLoaded;
        public boolean mFlagFavorite;
        public boolean mFlagAttachment;
        public int mFlags;
        public String mServerId;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public long mMainMailboxKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mSnippet;
        public int mMotorolaFlags;
        public int mRetryCount;
        public long mRetryErrorTimestamp;
        public int mSmimeFlags;
        public String mInvalidRecip;
        public int mSmimeStatus;
        public String mSmimeSignature;
        /**
         * 1 is the normal level; Rfc822Output writes no Importance field for it.
         */
        public int mImportance = 1;
        public String mMotorolaSubject;
        public long mConversationKey;
        /**
         * Not columns of the Message table; save writes them into a Body row only when the message
         * is first inserted.
         */
        public transient String mText;
        public transient String mHtml;

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("displayName", mDisplayName);
            v.put("timeStamp", mTimeStamp);
            v.put("subject", mSubject);
            v.put("flagRead", mFlagRead);
            v.put("flagLoaded", mFlagLoaded);
            v.put("flagFavorite", mFlagFavorite);
            v.put("flagAttachment", mFlagAttachment);
            v.put("flags", mFlags);
            v.put("syncServerId", mServerId);
            v.put("messageId", mMessageId);
            v.put("mailboxKey", mMailboxKey);
            v.put("accountKey", mAccountKey);
            v.put("mainMailboxKey", mMainMailboxKey);
            v.put("fromList", mFrom);
            v.put("toList", mTo);
            v.put("ccList", mCc);
            v.put("bccList", mBcc);
            v.put("replyToList", mReplyTo);
            v.put("snippet", mSnippet);
            v.put("motorolaFlags", mMotorolaFlags);
            v.put("retryCount", mRetryCount);
            // The key has this spelling in both toContentValues and restore; changing only one of
            // them breaks the round trip.
            v.put("retryEerrorTimestamp", mRetryErrorTimestamp);
            v.put("smimeFlags", mSmimeFlags);
            v.put("invalidRecipients", mInvalidRecip);
            v.put("smimeStatus", mSmimeStatus);
            v.put("smimeSignature", mSmimeSignature);
            v.put("importance", mImportance);
            return v;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = lng(c, "_id");
            mDisplayName = str(c, "displayName");
            mTimeStamp = lng(c, "timeStamp");
            mSubject = str(c, "subject");
            mFlagRead = num(c, "flagRead") != 0;
            mFlagLoaded = num(c, "flagLoaded");
            mFlagFavorite = num(c, "flagFavorite") != 0;
            mFlagAttachment = num(c, "flagAttachment") != 0;
            mFlags = num(c, "flags");
            mServerId = str(c, "syncServerId");
            mMessageId = str(c, "messageId");
            mMailboxKey = lng(c, "mailboxKey");
            mAccountKey = lng(c, "accountKey");
            mMainMailboxKey = lng(c, "mainMailboxKey");
            mFrom = str(c, "fromList");
            mTo = str(c, "toList");
            mCc = str(c, "ccList");
            mBcc = str(c, "bccList");
            mReplyTo = str(c, "replyToList");
            mSnippet = str(c, "snippet");
            mMotorolaFlags = num(c, "motorolaFlags");
            mRetryCount = num(c, "retryCount");
            mRetryErrorTimestamp = lng(c, "retryEerrorTimestamp");
            mSmimeFlags = num(c, "smimeFlags");
            mInvalidRecip = str(c, "invalidRecipients");
            mSmimeStatus = num(c, "smimeStatus");
            mSmimeSignature = str(c, "smimeSignature");
            // A missing importance column gives 0, not the normal 1.
            mImportance = num(c, "importance");
            // These two columns are read but never written by toContentValues, so save leaves them
            // unchanged and they are lost across a Parcel.
            mMotorolaSubject = str(c, "motorola_subject");
            mConversationKey = lng(c, "motorola_conversationKey");
        }

        /** A new message is saved together with its body, when it has one. */
        @Override
        public Uri save(Context context) {
            // Taken before super.save, which sets mId and would make every message look saved.
            boolean isNew = !isSaved();
            Uri uri = super.save(context);
            // Later saves of the message never update its Body row.
            if (isNew && (mText != null || mHtml != null)) {
                Body body = new Body();
                body.mMessageKey = mId;
                body.mTextContent = mText;
                body.mHtmlContent = mHtml;
                body.save(context);
            }
            return uri;
        }

        public void setFlags(boolean quotedReply, boolean quotedForward) {
            // Example: mFlags 3 with (false, true) becomes 2; with both flags true, the reply bit
            // wins.
            mFlags &= ~(FLAG_TYPE_REPLY | FLAG_TYPE_FORWARD);
            if (quotedReply) {
                mFlags |= FLAG_TYPE_REPLY;
            } else if (quotedForward) {
                mFlags |= FLAG_TYPE_FORWARD;
            }
        }

        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class, CONTENT_URI, null, id);
        }
    }

    /** The text and HTML of one message. */
    public static class Body extends EmailContent {
        public static final String TABLE_NAME = "Body";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");

        /**
         * The id of the Message row this body belongs to.
         */
        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;
        public long mSourceKey;
        public String mIntroText;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("messageKey", mMessageKey);
            v.put("htmlContent", mHtmlContent);
            v.put("textContent", mTextContent);
            v.put("sourceMessageKey", mSourceKey);
            v.put("introText", mIntroText);
            return v;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = lng(c, "_id");
            mMessageKey = lng(c, "messageKey");
            mHtmlContent = str(c, "htmlContent");
            mTextContent = str(c, "textContent");
            mSourceKey = lng(c, "sourceMessageKey");
            mIntroText = str(c, "introText");
        }

        /**
         * Queries by messageKey; when several rows match only the first is returned, and null when
         * none match.
         */
        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            Body[] bodies = restoreAll(context, Body.class, CONTENT_URI, null, "messageKey=?",
                    new String[] { Long.toString(messageId) }, new Body[0]);
            return bodies.length > 0 ? bodies[0] : null;
        }
    }

    /** An attachment of a message; MESSAGE_ID_URI/<messageId> lists a message's attachments. */
    public static class Attachment extends EmailContent {
        public static final String TABLE_NAME = "Attachment";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        public static final Uri MESSAGE_ID_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/attachment/message");
        public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;

        public String mFileName;
        public String mMimeType;
        public long mSize;
        /**
         * The id an HTML body names the part by; Rfc822Output writes a part with one as inline.
         */
        public String mContentId;
        public String mContentUri;
        public String mCachedFileUri;
        public long mMessageKey;
        public String mLocation;
        public String mEncoding;
        public int mFlags;
        /**
         * Stored in the content_bytes blob. When set, Rfc822Output sends these bytes instead of
         * reading a URI.
         */
        public byte[] mContentBytes;
        public long mAccountKey;
        public int mUiState;
        public int mUiDestination;
        public int mUiDownloadedSize;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues v = new ContentValues();
            v.put("fileName", mFileName);
            v.put("mimeType", mMimeType);
            v.put("size", mSize);
            v.put("contentId", mContentId);
            v.put("contentUri", mContentUri);
            v.put("cachedFile", mCachedFileUri);
            v.put("messageKey", mMessageKey);
            v.put("location", mLocation);
            v.put("encoding", mEncoding);
            v.put("flags", mFlags);
            v.put("content_bytes", mContentBytes);
            v.put("accountKey", mAccountKey);
            v.put("uiState", mUiState);
            v.put("uiDestination", mUiDestination);
            v.put("uiDownloadedSize", mUiDownloadedSize);
            return v;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = lng(c, "_id");
            mFileName = str(c, "fileName");
            mMimeType = str(c, "mimeType");
            mSize = lng(c, "size");
            mContentId = str(c, "contentId");
            mContentUri = str(c, "contentUri");
            mCachedFileUri = str(c, "cachedFile");
            mMessageKey = lng(c, "messageKey");
            mLocation = str(c, "location");
            mEncoding = str(c, "encoding");
            mFlags = num(c, "flags");
            int i = c.getColumnIndex("content_bytes");
            // Read with getBlob, since the str, lng and num helpers handle only strings and
            // numbers.
            mContentBytes = i < 0 ? null : c.getBlob(i);
            mAccountKey = lng(c, "accountKey");
            mUiState = num(c, "uiState");
            mUiDestination = num(c, "uiDestination");
            mUiDownloadedSize = num(c, "uiDownloadedSize");
        }

        /**
         * The message id goes in the URI path, not in a selection; the result is an empty array
         * when nothing matches.
         */
        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            return restoreAll(context, Attachment.class,
                    ContentUris.withAppendedId(MESSAGE_ID_URI, messageId), null, null, null,
                    new Attachment[0]);
        }
    }
}
