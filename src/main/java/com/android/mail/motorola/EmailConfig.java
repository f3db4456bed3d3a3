package com.android.mail.motorola;

/**
 * A class for holding config booleans specific to the mail app.
 */
public class EmailConfig{
    /**
     * Compile-time constant set to true, so isCalendarForwardingDisabled always returns true.
     */
    public static final boolean DISABLE_CALENDAR_FORWARDING = true;

    private EmailConfig() {
       
    }

    /**
     * @return true if forwarding calendar events is disabled
     */
    public static boolean isCalendarForwardingDisabled() {
        return DISABLE_CALENDAR_FORWARDING;
    }
}
