package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.utility.AttachmentUtilities;

/** An attachment as the mail UI sees it: a row of the provider's Attachment table. */
public class Attachment {
    /** uiState of an attachment whose file is on the device. */
    public static final int STATE_SAVED = 3;

    public long id;
    public String name;
    public long size;
    public int state;
    /** Where its file is served once saved; null before. */
    public Uri contentUri;
    public String contentId;
    /** The part on the server (IMAP); null for the placeholder of a partly loaded message. */
    public String location;
    private final String mContentType;

    public Attachment(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        name = c.getString(c.getColumnIndexOrThrow("fileName"));
        size = c.getLong(c.getColumnIndexOrThrow("size"));
        state = c.getInt(c.getColumnIndexOrThrow("uiState"));
        String uri = c.getString(c.getColumnIndexOrThrow("contentUri"));
        contentUri = TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
        contentId = c.getString(c.getColumnIndexOrThrow("contentId"));
        location = c.getString(c.getColumnIndexOrThrow("location"));
        mContentType = AttachmentUtilities.inferMimeType(name,
                c.getString(c.getColumnIndexOrThrow("mimeType")));
    }

    public String getContentType() {
        return mContentType;
    }

    /** The row that stands for the rest of a partly loaded message: no name, no server part. */
    public boolean isPlaceholder() {
        return name == null && location == null;
    }

    public boolean isSaved() {
        return state == STATE_SAVED && contentUri != null;
    }
}
