/*
 * Keeps header fields as name and value pairs in the order they were added, and keeps duplicates.
 * Lookup and removal compare names without regard to case, so "content-type" finds a
 * "Content-Type" field.
 */
package com.android.emailcommon.internet;

import java.util.ArrayList;

/** The header fields of a MIME entity, in order; names match without regard to case. */
public class MimeHeader {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_ID = "Content-ID";
    /** Where a store keeps the part on its server (for IMAP the part number). */
    public static final String HEADER_ANDROID_ATTACHMENT_STORE_DATA =
            "X-Android-Attachment-StoreData";

    /**
     * Each entry is {name, value}; the same name may appear any number of times.
     */
    private final ArrayList<String[]> mFields = new ArrayList<String[]>();

    public String getFirstHeader(String name) {
        String[] values = getHeader(name);
        // The earliest added field of that name wins; null when there is none.
        return values == null ? null : values[0];
    }

    public void addHeader(String name, String value) {
        mFields.add(new String[] {name, value});
    }

    public void setHeader(String name, String value) {
        // Removes every field with the name and adds one at the end, so a replaced field moves to
        // the end of the order.
        removeHeader(name);
        addHeader(name, value);
    }

    public String[] getHeader(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        // Returns null rather than an empty array, which getFirstHeader relies on.
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    public void removeHeader(String name) {
        // Walking backwards means a removal never shifts an index that is still to be visited.
        for (int i = mFields.size() - 1; i >= 0; i--) {
            if (mFields.get(i)[0].equalsIgnoreCase(name)) {
                mFields.remove(i);
            }
        }
    }
}
