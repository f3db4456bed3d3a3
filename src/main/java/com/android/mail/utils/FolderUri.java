package com.android.mail.utils;

import android.net.Uri;

/** The URI that names a folder. */
public class FolderUri {
    public final Uri fullUri;

    public FolderUri(Uri uri) {
        fullUri = uri;
    }

    @Override
    public String toString() {
        return fullUri.toString();
    }
}
