/*
 * Provides small shared helpers. showToast posts to a main-looper Handler, so it can be called
 * from any thread. cancelTaskInterrupt stops an unfinished AsyncTask. The query helpers read
 * single values from a content provider. getRowColumns, getFirstRowLong and findExistingAccount
 * close their cursors in finally blocks and return null when the provider gives no cursor or no
 * row. getFirstRowInt narrows the result of getFirstRowLong, and findExistingAccount runs one
 * Account query per matching HostAuth row.
 */
package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

/** Small helpers for provider look-ups and UI feedback. */
public class Utility {
    /**
     * Created at class load and bound to the main looper, so whatever is posted to it runs on the
     * UI thread, whichever thread calls in.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Shows a toast from any thread. */
    public static void showToast(final Context context, final String message) {
        // post returns at once and the toast appears later, so the context is held until the
        // Runnable runs.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The string is looked up on the caller's thread, before anything is posted.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getResources().getString(resId));
    }

    /** Cancels a running task, interrupting it; null is ignored. */
    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        // A task that is still PENDING or RUNNING is cancelled, and passing true lets a running
        // background thread be interrupted.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /** The given columns of row id, or null when there is no such row. */
    public static String[] getRowColumns(Context context, Uri baseUri, long id,
            String... projection) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(baseUri, id),
                projection, null, null, null);
        // A null cursor is reported the same way as a missing row.
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // Values are read by position, so values[i] belongs to projection[i]; a column that
            // holds NULL yields a null entry.
            String[] values = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    /**
     * Returns null both for no row and for a NULL cell, so a caller cannot tell the two apart.
     */
    public static Long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() && !c.isNull(column) ? c.getLong(column) : null;
        } finally {
            c.close();
        }
    }

    public static Integer getFirstRowInt(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Integer defaultValue) {
        // column is an index into projection, not a column name.
        Long value = getFirstRowLong(context, uri, projection, selection, selectionArgs,
                sortOrder, column);
        // intValue keeps only the low 32 bits, so a stored 4294967297 comes back as 1.
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    /** An account other than excludeId whose receive server and login match, or null. */
    public static Account findExistingAccount(Context context, long excludeId, String host,
            String login) {
        // The address match ignores case, while the login must match exactly.
        Cursor c = context.getContentResolver().query(HostAuth.CONTENT_URI,
                new String[] { "_id" }, "address=? COLLATE NOCASE AND login=?",
                new String[] { host, login }, null);
        if (c == null) {
            return null;
        }
        try {
            // Each HostAuth row that matches is checked as a receive server; the first account
            // found that is not excludeId ends the search.
            while (c.moveToNext()) {
                Cursor a = context.getContentResolver().query(Account.CONTENT_URI,
                        new String[] { "_id" }, "hostAuthKeyRecv=? AND _id!=?",
                        new String[] { c.getString(0), Long.toString(excludeId) }, null);
                try {
                    if (a != null && a.moveToFirst()) {
                        // Returning inside both try blocks still runs both finally blocks, so a
                        // and c are closed first.
                        return Account.restoreAccountWithId(context, a.getLong(0));
                    }
                } finally {
                    if (a != null) {
                        a.close();
                    }
                }
            }
            return null;
        } finally {
            c.close();
        }
    }
}
