package com.motorola.email.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.util.List;

/** The messages of one conversation, told of a change to any of them. */
public class ConversationListCursor extends CursorWrapper {
    public ConversationListCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void setNotificationUris(ContentResolver cr, List<Uri> notifyUris) {
        getWrappedCursor().setNotificationUris(cr, notifyUris);
    }
}
