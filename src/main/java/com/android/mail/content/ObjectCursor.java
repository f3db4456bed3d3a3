package com.android.mail.content;

import android.database.Cursor;
import android.database.CursorWrapper;

/** A cursor whose rows are also read as model objects. */
public class ObjectCursor<T> extends CursorWrapper {
    private final CursorCreator<T> mFactory;

    public ObjectCursor(Cursor cursor, CursorCreator<T> factory) {
        super(cursor);
        mFactory = factory;
    }

    /** The model of the current row. */
    public T getModel() {
        return mFactory.createFromCursor(this);
    }
}
