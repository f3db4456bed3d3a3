/*
 * Builds a WBXML document in memory. start() only records a tag as pending. The pending tag is
 * written with the content bit and pushed on mOpen when text(), opaque() or another start()
 * follows. If end() comes first, it is written without the bit. end() pops an open tag and writes
 * END. writeTag emits SWITCH_PAGE only when a tag's page differs from the last one written. done()
 * checks balance and toByteArray() returns the bytes.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Writes an Exchange ActiveSync WBXML document (WBXML 1.3, UTF-8, no string table). A started
 * tag is held back until its first content or its end, so an element without content is written
 * as a tag without the content bit.
 */
public class Serializer {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;
    private static final int CONTENT = 0x40;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final ArrayDeque<Integer> mOpen = new ArrayDeque<>();
    /**
     * -1 means no pending tag; every real tag value is at least 5.
     */
    private int mPending = -1;
    /**
     * Starts at page 0, so tags on page 0 need no SWITCH_PAGE before the first one.
     */
    private int mPage = 0;

    public Serializer() {
        mOut.write(0x03); // WBXML 1.3
        mOut.write(0x01); // unknown public identifier
        mOut.write(0x6A); // UTF-8
        mOut.write(0x00); // empty string table
    }

    private void writeTag(int tag, boolean content) {
        // EMAIL_SUBJECT (148) gives page 2 and token 0x14, written as 0x54 once the content bit is
        // set.
        final int page = tag >> Tags.PAGE_SHIFT;
        if (page != mPage) {
            mOut.write(SWITCH_PAGE);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((tag & Tags.PAGE_MASK) | (content ? CONTENT : 0));
    }

    private void flushPending() {
        if (mPending >= 0) {
            writeTag(mPending, true);
            mOpen.push(mPending);
            mPending = -1;
        }
    }

    public Serializer start(int tag) throws IOException {
        flushPending();
        mPending = tag;
        return this;
    }

    public Serializer end() throws IOException {
        if (mPending >= 0) {
            // A tag without the content bit has no END token of its own.
            writeTag(mPending, false);
            mPending = -1;
        } else if (mOpen.isEmpty()) {
            throw new IOException("end() without an open tag");
        } else {
            mOpen.pop();
            mOut.write(END);
        }
        return this;
    }

    /** A null text is written as empty content. */
    public Serializer text(String text) throws IOException {
        // Only valid right after start(): once the tag is flushed, mPending is -1, so a second
        // text() on the same element throws.
        if (mPending < 0) {
            throw new IOException("text() outside a tag");
        }
        flushPending();
        mOut.write(STR_I);
        // A null text still writes STR_I and the terminator, giving an empty string.
        if (text != null) {
            mOut.write(text.getBytes(StandardCharsets.UTF_8));
        }
        mOut.write(0);
        return this;
    }

    public Serializer opaque(byte[] bytes) throws IOException {
        if (mPending < 0) {
            throw new IOException("opaque() outside a tag");
        }
        flushPending();
        mOut.write(OPAQUE);
        // The length goes before the bytes as a multibyte integer.
        writeInteger(bytes.length);
        mOut.write(bytes);
        return this;
    }

    private void writeInteger(int value) {
        final byte[] buf = new byte[5];
        int i = buf.length;
        do {
            // The first byte written, at the end of buf, has no continuation bit. 300 becomes 0x82
            // 0x2C.
            buf[--i] = (byte) ((value & 0x7F) | (i == buf.length - 1 ? 0 : 0x80));
            // The unsigned shift ends the loop for negative values too, and five 7-bit groups
            // cover all 32 bits.
            value >>>= 7;
        } while (value != 0);
        mOut.write(buf, i, buf.length - i);
    }

    public Serializer data(int tag, String value) throws IOException {
        return start(tag).text(value).end();
    }

    /** An element without content. */
    public Serializer tag(int tag) throws IOException {
        return start(tag).end();
    }

    public void done() throws IOException {
        // Only checks balance and writes nothing.
        if (mPending >= 0 || !mOpen.isEmpty()) {
            throw new IOException("Document has unclosed tags");
        }
    }

    public byte[] toByteArray() {
        // Returns whatever has been written so far; a pending tag is not in it.
        return mOut.toByteArray();
    }
}
