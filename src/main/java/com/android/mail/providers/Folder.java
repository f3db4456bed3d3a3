/*
 * Represents one folder row and carries it through a Parcel. The type field is a bit set: each
 * TYPE_ constant is a distinct power of two, and isType tests whether any of the given bits is
 * set. The isInbox-style helpers and isProviderFolder build on isType. FACTORY lets an
 * ObjectCursor or ObjectCursorLoader turn each row into a Folder. The parcel form writes the
 * fields in a fixed order that CREATOR reads back, storing the folder URI as its full Uri and
 * wrapping it in a FolderUri again when read.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.mail.content.CursorCreator;
import com.android.mail.utils.FolderUri;

/** A folder as the mail UI sees it: a row of UIProvider.FOLDERS_PROJECTION. */
public class Folder implements Parcelable {
    /** Kinds of folder, one bit each; a mailbox's type gives one of them (EmailProvider). */
    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_INBOX = 2;
    public static final int TYPE_DRAFT = 4;
    public static final int TYPE_OUTBOX = 8;
    public static final int TYPE_SENT = 16;
    public static final int TYPE_TRASH = 32;
    public static final int TYPE_SPAM = 64;
    public static final int TYPE_STARRED = 128;
    public static final int TYPE_IMPORTANT = 256;
    public static final int TYPE_SEARCH = 1024;
    public static final int TYPE_ALL_MAIL = 2048;
    public static final int TYPE_UNREAD = 4096;

    public long id;
    public FolderUri folderUri;
    public String name;
    public Uri childFoldersListUri;
    public int type;
    public int unreadCount;
    public int totalCount;
    public int iconResId;

    /**
     * Only CREATOR uses this empty constructor, and it sets every field itself.
     */
    public Folder() {
    }

    public Folder(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow(UIProvider.FolderColumns.ID));
        folderUri = new FolderUri(Uri.parse(
                c.getString(c.getColumnIndexOrThrow(UIProvider.FolderColumns.URI))));
        name = c.getString(c.getColumnIndexOrThrow(UIProvider.FolderColumns.NAME));
        final String children = c.getString(
                c.getColumnIndexOrThrow(UIProvider.FolderColumns.CHILD_FOLDERS_LIST_URI));
        // A null or empty child list becomes null, so callers test for null rather than for an
        // empty Uri.
        childFoldersListUri = TextUtils.isEmpty(children) ? null : Uri.parse(children);
        type = c.getInt(c.getColumnIndexOrThrow(UIProvider.FolderColumns.TYPE));
        unreadCount = c.getInt(c.getColumnIndexOrThrow(UIProvider.FolderColumns.UNREAD_COUNT));
        totalCount = c.getInt(c.getColumnIndexOrThrow(UIProvider.FolderColumns.TOTAL_COUNT));
    }

    public static final CursorCreator<Folder> FACTORY = new CursorCreator<Folder>() {
        @Override
        public Folder createFromCursor(Cursor c) {
            return new Folder(c);
        }
    };

    /**
     * A match on any one bit is enough: for a folder of type 2, isType(TYPE_INBOX | TYPE_SENT) is
     * true because 2 & 18 = 2.
     */
    public boolean isType(int t) {
        return (type & t) != 0;
    }

    public boolean isInbox() {
        return isType(TYPE_INBOX);
    }

    public boolean isTrash() {
        return isType(TYPE_TRASH);
    }

    public boolean isDraft() {
        return isType(TYPE_DRAFT);
    }

    public boolean isImportantOnly() {
        return isType(TYPE_IMPORTANT);
    }

    public boolean isViewAll() {
        return isType(TYPE_ALL_MAIL);
    }

    /** A folder that the app keeps for its own use rather than one the user made. */
    public boolean isProviderFolder() {
        // True whenever the TYPE_DEFAULT bit is absent: type 2 (inbox) gives true, while type 1 or
        // 3 gives false.
        return !isType(TYPE_DEFAULT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // Only the folder URI's full Uri goes into the parcel; createFromParcel wraps it in a new
        // FolderUri.
        dest.writeParcelable(folderUri.fullUri, flags);
        dest.writeString(name);
        dest.writeParcelable(childFoldersListUri, flags);
        dest.writeInt(type);
        dest.writeInt(unreadCount);
        dest.writeInt(totalCount);
        // The cursor constructor never reads iconResId, so the value written here is whatever was
        // set on this object, 0 by default.
        dest.writeInt(iconResId);
    }

    public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            final Folder f = new Folder();
            f.id = in.readLong();
            f.folderUri = new FolderUri(in.readParcelable(Uri.class.getClassLoader()));
            f.name = in.readString();
            f.childFoldersListUri = in.readParcelable(Uri.class.getClassLoader());
            // The reads follow the exact order of writeToParcel; moving a write without moving its
            // read would shift every later field.
            f.type = in.readInt();
            f.unreadCount = in.readInt();
            f.totalCount = in.readInt();
            f.iconResId = in.readInt();
            return f;
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
