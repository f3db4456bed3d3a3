package com.android.exchange.adapter;

import com.android.exchange.EasException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Reads an Exchange ActiveSync WBXML document. Subclasses walk it with nextTag, read element
 * values with getValue and friends, and skip what they do not know with skipTag. A tag value
 * carries its code page (see Tags).
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START = 2;
    public static final int END = 3;
    public static final int TEXT = 4;

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;

    /** Thrown by the constructor when the response holds no document at all. */
    public static class EmptyStreamException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private final InputStream mIn;
    private final ArrayDeque<Integer> mOpen = new ArrayDeque<>();
    private int mPage;
    private boolean mEmptyElement;
    private boolean mAtEnd;
    private int mType = START_DOCUMENT;
    private byte[] mText;

    /** The tag of the last start or end that was read. */
    public int tag;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        final int version = in.read();
        if (version < 0) {
            throw new EmptyStreamException();
        }
        readInt(); // public identifier
        readInt(); // charset: UTF-8 is assumed
        final int tableLength = readInt();
        for (int i = 0; i < tableLength; i++) {
            readByte();
        }
    }

    public abstract boolean parse() throws IOException, EasException;

    private int readByte() throws IOException {
        final int b = mIn.read();
        if (b < 0) {
            throw new EOFException("WBXML document ends early");
        }
        return b;
    }

    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte();
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }

    private int nextToken() throws IOException {
        if (mEmptyElement) {
            mEmptyElement = false;
            return mType = END;
        }
        if (mAtEnd) {
            throw new EOFException("Read past the end of the WBXML document");
        }
        while (true) {
            final int b = mIn.read();
            if (b < 0) {
                if (!mOpen.isEmpty()) {
                    throw new EOFException("WBXML document ends inside a tag");
                }
                mAtEnd = true;
                return mType = END_DOCUMENT;
            }
            switch (b) {
                case SWITCH_PAGE:
                    mPage = readByte();
                    break;
                case END_TOKEN:
                    if (mOpen.isEmpty()) {
                        throw new IOException("Unbalanced end tag");
                    }
                    tag = mOpen.pop();
                    return mType = END;
                case STR_I: {
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    int c;
                    while ((c = readByte()) != 0) {
                        buf.write(c);
                    }
                    mText = buf.toByteArray();
                    return mType = TEXT;
                }
                case ENTITY:
                    mText = new String(Character.toChars(readInt()))
                            .getBytes(StandardCharsets.UTF_8);
                    return mType = TEXT;
                case OPAQUE: {
                    final int length = readInt();
                    mText = new byte[length];
                    int done = 0;
                    while (done < length) {
                        final int n = mIn.read(mText, done, length - done);
                        if (n < 0) {
                            throw new EOFException("Opaque data ends early");
                        }
                        done += n;
                    }
                    return mType = TEXT;
                }
                default:
                    if ((b & 0x3F) < 5 || (b & 0x80) != 0) {
                        throw new IOException("Unsupported WBXML token " + b);
                    }
                    tag = (mPage << Tags.PAGE_SHIFT) | (b & 0x3F);
                    if ((b & 0x40) != 0) {
                        mOpen.push(tag);
                    } else {
                        mEmptyElement = true;
                    }
                    return mType = START;
            }
        }
    }

    /**
     * Returns the tag of the next start tag, END when the end tag of endingTag is reached, or
     * END_DOCUMENT at the end of the document.
     */
    public int nextTag(int endingTag) throws IOException {
        while (true) {
            final int type = nextToken();
            if (type == START) {
                return tag;
            } else if (type == END && tag == endingTag) {
                return END;
            } else if (type == END_DOCUMENT) {
                return END_DOCUMENT;
            }
        }
    }

    /** Skips the element whose start tag was read last, with all it holds. */
    public void skipTag() throws IOException {
        int depth = 0;
        while (true) {
            final int type = nextToken();
            if (type == START) {
                depth++;
            } else if (type == END && depth-- == 0) {
                return;
            } else if (type == END_DOCUMENT) {
                throw new EOFException("Document ends inside a skipped tag");
            }
        }
    }

    /** Writes the content of the element whose start tag was read last and reads its end. */
    public void writeValueToStream(OutputStream out) throws IOException {
        while (nextToken() != END) {
            if (mType == TEXT) {
                out.write(mText);
            } else {
                throw new IOException("Element holds more than a value: " + tag);
            }
        }
    }

    public byte[] getValueBytes() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValueToStream(out);
        return out.toByteArray();
    }

    /** The text of the element whose start tag was read last; "" when it has none. */
    public String getValue() throws IOException {
        return new String(getValueBytes(), StandardCharsets.UTF_8);
    }

    public int getValueInt() throws IOException {
        final String value = getValue().trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + value, e);
        }
    }
}
