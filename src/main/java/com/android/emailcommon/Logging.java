package com.android.emailcommon;

/** The log tag of the mail code. */
public class Logging {
    public static final String LOG_TAG = "Email";
}
