package com.android.mail.content;

import android.database.Cursor;

/** Makes a model object from the cursor's current row. */
public interface CursorCreator<T> {
    T createFromCursor(Cursor c);
}
