package com.android.emailcommon;

import android.content.Context;

import java.io.File;

/** The directory where the app's temporary files (e.g. of large message parts) are made. */
public class TempDirectory {
    private static File sTempDirectory;

    public static void setTempDirectory(Context context) {
        sTempDirectory = context.getCacheDir();
    }

    public static File getTempDirectory() {
        if (sTempDirectory == null) {
            throw new IllegalStateException("TempDirectory not set");
        }
        return sTempDirectory;
    }
}
