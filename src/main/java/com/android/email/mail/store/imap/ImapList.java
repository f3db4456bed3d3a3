package com.android.email.mail.store.imap;

import java.util.ArrayList;

/** A parenthesized (or bracketed) list of an IMAP response: ImapStrings and ImapLists. */
public class ImapList extends ArrayList<Object> {

    /** The string at the index, or "" when there is none or it is a list. */
    public String getStringOrEmpty(int index) {
        Object o = index < size() ? get(index) : null;
        return o instanceof ImapString ? ((ImapString) o).getString() : "";
    }

    public ImapList getListOrEmpty(int index) {
        Object o = index < size() ? get(index) : null;
        return o instanceof ImapList ? (ImapList) o : new ImapList();
    }

    /** The element after the first string that matches the key, as in (UID 5 BODYSTRUCTURE (...)). */
    public Object getKeyedValue(String key) {
        for (int i = 0; i < size() - 1; i++) {
            if (get(i) instanceof ImapString && ((ImapString) get(i)).is(key)) {
                return get(i + 1);
            }
        }
        return null;
    }
}
