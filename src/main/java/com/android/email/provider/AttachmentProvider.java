/*
 * Maps content URIs to files and serves them as file descriptors. getFile turns a URI into either
 * a smiley image file or an attachment file named by account and attachment ids; openFile opens
 * that file with the asked mode, and delete removes it. query, getType, insert and update do
 * nothing and return null or 0.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.emailcommon.utility.AttachmentUtilities;
import com.motorola.email.view.richtext.format.FormatSmiley;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the stored data of attachments, content://com.android.email.attachmentprovider/
 * account/attachment/RAW (AttachmentUtilities.getAttachmentUri), from the account's attachment
 * directory: opened for reading or writing, and deleted; and the smileys' images,
 * content://com.android.email.attachmentprovider/SMILEY/name (FormatSmiley.getUri).
 */
public class AttachmentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        final List<String> segments = uri.getPathSegments();
        // SMILEY/<name> has two segments and goes to the smiley file of that name.
        if (segments.size() == 2 && "SMILEY".equals(segments.get(0))) {
            return FormatSmiley.getSmileyFile(getContext(), segments.get(1));
        }
        // Only account/attachment/RAW is served: 5/12/RAW names attachment 12 of account 5; any
        // other shape is FileNotFoundException.
        if (segments.size() != 3 || !"RAW".equals(segments.get(2))) {
            throw new FileNotFoundException(uri.toString());
        }
        return AttachmentUtilities.getAttachmentFilename(getContext(),
                Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = getFile(uri);
        // Any mode but r (w, rw, wt) may create the file, so the account's attachment directory is
        // made first.
        if (!"r".equals(mode)) {
            file.getParentFile().mkdirs();
        }
        // parseMode turns the mode string into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Gives 1 when the file was removed and 0 otherwise, unknown URIs included.
            return getFile(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
