package com.motorola.exchange.eas;

import android.content.Context;

import com.android.exchange.eas.EasOperation;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the out-of-office operations: both are Settings commands, and both carry their times in
 * the ISO 8601 UTC form that Exchange uses (2024-05-01T08:00:00.000Z).
 */
public abstract class EasOofOperation extends EasOperation {

    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String ISO8601_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    protected EasOofOperation(Context context, long accountId) {
        super(context, accountId);
    }

    @Override
    protected String getCommand() {
        return "Settings";
    }

    private static SimpleDateFormat utc(String pattern) {
        final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A reply time, with or without milliseconds; a reply that holds no such time is refused. */
    static Date parseISO8601Date(String date) throws EasOofResponseParseException {
        try {
            return utc(ISO8601).parse(date);
        } catch (ParseException e) {
            try {
                return utc(ISO8601_NO_MILLIS).parse(date);
            } catch (ParseException e2) {
                throw new EasOofResponseParseException();
            }
        }
    }

    static String convertDatetoISO8601(Date date) {
        return utc(ISO8601).format(date);
    }

    /** A Settings reply that is not what an out-of-office request is answered with. */
    public static class EasOofResponseParseException extends IOException {
        private static final long serialVersionUID = 1L;

        public EasOofResponseParseException() {
        }
    }
}
