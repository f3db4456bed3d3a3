/*
 * Holds one IMAP string value behind one interface giving text, a byte stream and a
 * case-insensitive match. Simple keeps text and encodes it as UTF-8 for getAsStream; MemoryLiteral
 * keeps the literal's raw bytes and decodes them as UTF-8 for getString, building a new String on
 * each call.
 */
package com.android.email.mail.store.imap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A string of an IMAP response: an atom, a quoted string or a literal. NIL reads as "". */
public abstract class ImapString {
    public abstract String getString();

    public abstract InputStream getAsStream();

    /**
     * Case-insensitive, so keys such as UID or BODY match however the server cases them.
     */
    public boolean is(String s) {
        return getString().equalsIgnoreCase(s);
    }

    /** An atom or a quoted string. */
    static class Simple extends ImapString {
        private final String mString;

        Simple(String s) {
            mString = s;
        }

        @Override
        public String getString() {
            return mString;
        }

        @Override
        public InputStream getAsStream() {
            return new ByteArrayInputStream(mString.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String toString() {
            // Shown in quotes, which marks atoms and quoted strings in logs and debugging.
            return "\"" + mString + "\"";
        }
    }

    /** A literal read into memory. */
    static class MemoryLiteral extends ImapString {
        private final byte[] mData;

        MemoryLiteral(byte[] data) {
            mData = data;
        }

        @Override
        public String getString() {
            return new String(mData, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getAsStream() {
            return new ByteArrayInputStream(mData);
        }

        @Override
        public String toString() {
            // Shows only the length, so literal content is not printed.
            return String.format("{%d byte literal(memory)}", mData.length);
        }
    }
}
