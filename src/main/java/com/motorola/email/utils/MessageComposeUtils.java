package com.motorola.email.utils;

import android.content.Context;

/** Subject helpers for threading and composing. */
public final class MessageComposeUtils {
    private static MessageComposeUtils sInstance;

    private MessageComposeUtils() {
    }

    public static synchronized MessageComposeUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageComposeUtils();
        }
        return sInstance;
    }

    /**
     * Strips one leading "re:", "fw:" or "fwd:" (any case) and the spaces after it, as
     * MessageTable's SQL does; null gives "", so a message with no subject still threads.
     */
    public String removePrefixesFromSubject(String subject) {
        if (subject == null) {
            return "";
        }
        int start;
        if (subject.regionMatches(true, 0, "re:", 0, 3)
                || subject.regionMatches(true, 0, "fw:", 0, 3)) {
            start = 3;
        } else if (subject.regionMatches(true, 0, "fwd:", 0, 4)) {
            start = 4;
        } else {
            return subject;
        }
        while (start < subject.length() && subject.charAt(start) == ' ') {
            start++;
        }
        return subject.substring(start);
    }
}
