package com.android.mail.utils;

/** MIME type tests of the mail UI. */
public class MimeType {
    /** True for the types that carry calendar events (iCalendar / vCalendar). */
    public static boolean isCalendarType(String type) {
        if (type == null) {
            return false;
        }
        String t = type.toLowerCase(java.util.Locale.ROOT);
        return t.equals("text/calendar") || t.equals("application/ics")
                || t.equals("text/x-vcalendar");
    }
}
