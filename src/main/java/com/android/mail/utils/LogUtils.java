/*
 * Static wrappers over android.util.Log. Each level comes with and without a Throwable, builds its
 * message printf-style through format, and passes the tag, the text and any throwable on to Log,
 * returning Log's result.
 */
package com.android.mail.utils;

import android.util.Log;

/**
 * Logging with printf-style messages, as the mail code calls it.
 */
public class LogUtils {
    /**
     * The shared default tag; LogTag.getLogTag returns it.
     */
    public static final String TAG = "Email";

    private static String format(String format, Object... args) {
        // With no arguments the format string is logged as is, so a message with a lone '%' never
        // reaches String.format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static int d(String tag, String format, Object... args) {
        return Log.d(tag, format(format, args));
    }

    /**
     * The Throwable comes before the format so that it is not taken into the varargs as a format
     * argument.
     */
    public static int d(String tag, Throwable tr, String format, Object... args) {
        return Log.d(tag, format(format, args), tr);
    }

    public static int i(String tag, String format, Object... args) {
        return Log.i(tag, format(format, args));
    }

    public static int i(String tag, Throwable tr, String format, Object... args) {
        return Log.i(tag, format(format, args), tr);
    }

    public static int w(String tag, String format, Object... args) {
        return Log.w(tag, format(format, args));
    }

    public static int w(String tag, Throwable tr, String format, Object... args) {
        return Log.w(tag, format(format, args), tr);
    }

    public static int e(String tag, String format, Object... args) {
        return Log.e(tag, format(format, args));
    }

    public static int e(String tag, Throwable tr, String format, Object... args) {
        return Log.e(tag, format(format, args), tr);
    }

    /**
     * Log.wtf reports a condition that should never happen and, depending on system settings, may
     * end the process.
     */
    public static int wtf(String tag, String format, Object... args) {
        return Log.wtf(tag, format(format, args));
    }

    public static int wtf(String tag, Throwable tr, String format, Object... args) {
        return Log.wtf(tag, format(format, args), tr);
    }
}
