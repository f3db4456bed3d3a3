package com.android.mail.utils;

/** The log tag of the mail UI code. */
public class LogTag {
    public static String getLogTag() {
        return LogUtils.TAG;
    }
}
