package com.android.email.mail.store.imap;

/**
 * One response line with its literals. The tag is null for untagged ("*") and continuation ("+")
 * responses. A status response (OK, NO, BAD, BYE, PREAUTH) holds the status, its [code] list if
 * any, and its text.
 */
public class ImapResponse extends ImapList {
    private final String mTag;

    ImapResponse(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public boolean isOk() {
        return getStringOrEmpty(0).equalsIgnoreCase("OK");
    }

    /** The text of a status response. */
    public String getStatusText() {
        return getStringOrEmpty(size() - 1);
    }
}
