/*
 * Runs a content query off the main thread, wraps the result in an ObjectCursor, and keeps the
 * latest one in mCursor so a restart can hand it out again without a new query. The cursor is
 * registered with the loader's ForceLoadContentObserver, so a change to the queried data starts a
 * new load. deliverResult swaps in each new cursor and closes the one it replaces. Cursors that
 * arrive after reset or from a cancelled load are closed, and reset closes the one still held.
 */
package com.android.mail.content;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Loads a query as an ObjectCursor and loads it again when the provider reports a change. */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final Uri mUri;
    private final String[] mProjection;
    private final CursorCreator<T> mFactory;
    private ObjectCursor<T> mCursor;

    public ObjectCursorLoader(Context context, Uri uri, String[] projection,
            CursorCreator<T> factory) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mFactory = factory;
    }

    @Override
    public ObjectCursor<T> loadInBackground() {
        final Cursor c = getContext().getContentResolver().query(mUri, mProjection, null, null,
                null);
        if (c == null) {
            return null;
        }
        // Calling getCount fills the cursor here on the background thread, so the first read on
        // the main thread does not run the query.
        c.getCount();
        // A change to the queried data now reaches the loader's observer, which marks the content
        // changed and forces a reload.
        c.registerContentObserver(mObserver);
        return new ObjectCursor<T>(c, mFactory);
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        // A result that arrives after reset has no receiver, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The new cursor is stored before delivery so onStartLoading can hand it out again. The
        // old one is closed only afterwards, and only if it is a different cursor, because
        // onStartLoading redelivers mCursor itself.
        final ObjectCursor<T> old = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reload when a change came in while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(ObjectCursor<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Any load in flight was cancelled above; the held cursor is closed last and then
        // forgotten.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
