/*
 * Parses IMAP server responses byte by byte into lists of ImapStrings and ImapLists. readResponse
 * tells continuation, status and data lines apart; readElement dispatches on the first character
 * to a list, quoted string, literal or atom; and each literal goes to createImapLiteral over a
 * stream limited to its length, so a subclass can take literal content its own way. Each byte read
 * outside literals goes to the logger. Peeking relies on mark and reset of the stream.
 */
package com.android.email.mail.store.imap;

import com.android.email.FixedLengthInputStream;
import com.android.email.mail.transport.DiscourseLogger;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads IMAP responses from a server's stream. It buffers nothing of its own beyond the stream,
 * so parsers can take turns on one connection between commands.
 */
public class ImapResponseParser {
    /**
     * After one of these words the rest of the line is kept as one text element rather than
     * parsed.
     */
    private static final String[] STATUS = {"OK", "NO", "BAD", "BYE", "PREAUTH"};

    private final InputStream mIn;
    private final DiscourseLogger mLogger;

    public ImapResponseParser(InputStream in, DiscourseLogger logger) {
        // peek needs mark and reset; a stream without them is wrapped in a BufferedInputStream.
        mIn = in.markSupported() ? in : new BufferedInputStream(in);
        mLogger = logger;
    }

    private int peek() throws IOException {
        // A mark of one byte is enough, since only one byte is read before reset.
        mIn.mark(1);
        int c = mIn.read();
        mIn.reset();
        // End of stream in the middle of a response becomes an IOException, so callers never see
        // -1.
        if (c == -1) {
            throw new IOException("Connection closed");
        }
        return c;
    }

    private int read() throws IOException {
        int c = mIn.read();
        if (c == -1) {
            throw new IOException("Connection closed");
        }
        // The logger is optional; with null nothing is recorded.
        if (mLogger != null) {
            mLogger.addReceivedByte(c);
        }
        return c;
    }

    private void skipSpaces() throws IOException {
        while (peek() == ' ') {
            read();
        }
    }

    private String readUntilEndOfLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        // LF ends the line and CR is dropped; each byte becomes one char as it is.
        for (int c = read(); c != '\n'; c = read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Reads one whole response, literals included. */
    public ImapResponse readResponse() throws IOException {
        // A continuation line + text becomes a response with a null tag and the trimmed text as
        // its only element.
        if (peek() == '+') {
            read();
            ImapResponse response = new ImapResponse(null);
            response.add(new ImapString.Simple(readUntilEndOfLine().trim()));
            return response;
        }
        String tag = readAtom();
        // Untagged lines get a null tag too, so callers tell them from continuations by their
        // content.
        ImapResponse response = new ImapResponse("*".equals(tag) ? null : tag);
        skipSpaces();
        if (peek() != '\r' && peek() != '\n') {
            Object first = readElement();
            response.add(first);
            // a1 OK [READ-WRITE] SELECT done gives OK, the list [READ-WRITE] and the text SELECT
            // done; the text is always last, which getStatusText relies on. * 5 FETCH starts with
            // 5, not a status, and falls through.
            if (first instanceof ImapString && isStatus(((ImapString) first).getString())) {
                skipSpaces();
                if (peek() == '[') {
                    read();
                    response.add(readList(']'));
                }
                response.add(new ImapString.Simple(readUntilEndOfLine().trim()));
                return response;
            }
        }
        // Data elements are read up to the line end; a literal inside a list does not end the line
        // early, because readLiteral consumes its own line break.
        while (true) {
            skipSpaces();
            int c = peek();
            if (c == '\r' || c == '\n') {
                readUntilEndOfLine();
                return response;
            }
            response.add(readElement());
        }
    }

    private static boolean isStatus(String s) {
        for (String status : STATUS) {
            if (status.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private Object readElement() throws IOException {
        int c = peek();
        if (c == '(') {
            read();
            return readList(')');
        } else if (c == '[') {
            read();
            return readList(']');
        } else if (c == '"') {
            read();
            return readQuoted();
        } else if (c == '{') {
            read();
            return readLiteral();
        }
        String atom = readAtom();
        // NIL becomes "", so getStringOrEmpty treats NIL and a missing element alike.
        return new ImapString.Simple("NIL".equalsIgnoreCase(atom) ? "" : atom);
    }

    private ImapList readList(char close) throws IOException {
        ImapList list = new ImapList();
        while (true) {
            skipSpaces();
            int c = peek();
            if (c == close) {
                read();
                return list;
            } else if (c == '\r' || c == '\n') {
                // A list may only cross a line end inside a literal; otherwise the line is
                // malformed.
                throw new IOException("Unterminated list");
            }
            list.add(readElement());
        }
    }

    private String readAtom() throws IOException {
        StringBuilder sb = new StringBuilder();
        // An atom ends at a space, parenthesis, bracket, CR or LF, so BODY[1] splits into BODY and
        // [1]; quotes and braces inside an atom stay part of it.
        for (int c = peek(); " ()[]\r\n".indexOf(c) < 0; c = peek()) {
            sb.append((char) read());
        }
        // An empty atom means a character no element can start with, such as a stray closing
        // parenthesis.
        if (sb.length() == 0) {
            throw new IOException("Unexpected character " + (char) peek());
        }
        return sb.toString();
    }

    private ImapString readQuoted() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c = read(); c != '"'; c = read()) {
            // A backslash takes the next byte as it is; the collected bytes are decoded as UTF-8
            // at the end.
            out.write(c == '\\' ? read() : c);
        }
        return new ImapString.Simple(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    private ImapString readLiteral() throws IOException {
        StringBuilder size = new StringBuilder();
        // Collects the count of {5}; the line break after the brace is consumed next, and the 5
        // bytes then follow.
        for (int c = read(); c != '}'; c = read()) {
            size.append((char) c);
        }
        readUntilEndOfLine();
        // Literal bytes (message content) are not logged.
        FixedLengthInputStream fixed =
                new FixedLengthInputStream(mIn, Integer.parseInt(size.toString().trim()));
        // Subclasses can override createImapLiteral to consume the bytes as they arrive instead of
        // keeping them.
        ImapString literal = createImapLiteral(fixed);
        // Skips whatever bytes the literal's reader left unread, so parsing resumes right after
        // the literal.
        fixed.skipRemaining();
        return literal;
    }

    /** Makes the string of a literal; by default the literal is read into memory. */
    protected ImapString createImapLiteral(FixedLengthInputStream fixedInput) throws IOException {
        // Reads all the literal's bytes; a large literal is held whole in memory.
        return new ImapString.MemoryLiteral(IOUtils.toByteArray(fixedInput));
    }
}
