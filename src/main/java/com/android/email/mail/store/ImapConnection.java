/*
 * Holds one IMAP session over a plain or SSL socket, chosen by the HostAuth SSL flag. open
 * connects, checks the greeting and logs in; it has to succeed before commands are sent, because
 * sendCommand writes to the stream that open creates. Each command gets a new numeric tag, and
 * readResponses collects responses until the tagged one arrives. Sent commands go to the
 * DiscourseLogger, which is dumped when an IOException ends the session, and I/O failures close
 * the connection so that open can start over.
 */
package com.android.email.mail.store;

import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapResponseParser;
import com.android.email.mail.transport.DiscourseLogger;
import com.android.emailcommon.Logging;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/** One logged-in session with an IMAP server: tagged commands and their responses. */
public class ImapConnection {
    /**
     * In milliseconds: 10 s to connect, then 60 s as the read timeout, so a silent server ends a
     * read with an IOException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    private final HostAuth mHostAuth;
    private final DiscourseLogger mLogger = new DiscourseLogger(64);
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private ImapResponseParser mParser;
    /**
     * Only ever incremented, also across close and a later open, so each command on this object
     * gets a new tag.
     */
    private int mNextTag = 1;

    public ImapConnection(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    /** Connects, reads the greeting and logs in; a refused login is AUTHENTICATION_FAILED. */
    public void open() throws MessagingException {
        // If the socket is already open, a second call does nothing.
        if (mSocket != null) {
            return;
        }
        try {
            SocketFactory factory = (mHostAuth.mFlags & HostAuth.FLAG_SSL) != 0
                    ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
            mSocket = factory.createSocket();
            mSocket.connect(new InetSocketAddress(mHostAuth.mAddress, mHostAuth.mPort),
                    CONNECT_TIMEOUT);
            mSocket.setSoTimeout(READ_TIMEOUT);
            mIn = new BufferedInputStream(mSocket.getInputStream());
            mOut = mSocket.getOutputStream();
            mParser = new ImapResponseParser(mIn, mLogger);
            ImapResponse greeting = mParser.readResponse();
            // A greeting other than OK is treated as an I/O failure, not as a login failure.
            if (!greeting.isOk()) {
                throw new MessagingException(MessagingException.IOERROR, greeting.getStatusText());
            }
            // Sent as sensitive, so the logger keeps the tag but not the credentials.
            String tag = sendCommand("LOGIN " + quote(mHostAuth.mLogin) + " "
                    + quote(mHostAuth.mPassword), true);
            ImapResponse result = readResponses(mParser, tag).get(0);
            if (!result.isOk()) {
                throw new MessagingException(MessagingException.AUTHENTICATION_FAILED,
                        result.getStatusText());
            }
        } catch (IOException e) {
            mLogger.logLastDiscourse();
            // close resets mSocket, so a failed open can be retried.
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString());
        } catch (MessagingException e) {
            close();
            throw e;
        }
    }

    /** Quotes a string for a command. */
    public static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, so the escapes added for quotes are
        // not doubled again: a"b\c becomes "a\"b\\c", and null becomes an empty quoted string.
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** Sends a command and returns its tag; a sensitive one is not logged. */
    public String sendCommand(String command, boolean sensitive) throws IOException {
        String tag = Integer.toString(mNextTag++);
        mOut.write((tag + " " + command + "\r\n").getBytes(StandardCharsets.UTF_8));
        mOut.flush();
        mLogger.addSentCommand(sensitive ? tag + " [IMAP command redacted]" : tag + " " + command);
        return tag;
    }

    /**
     * Reads the responses to the command with the tag through the parser; the tagged status
     * response comes first in the list, the untagged ones after it.
     */
    public List<ImapResponse> readResponses(ImapResponseParser parser, String tag)
            throws IOException {
        // The tagged status is inserted at index 0 when it arrives, so the untagged responses keep
        // their order after it. A tag that never arrives blocks until the read timeout.
        ArrayList<ImapResponse> untagged = new ArrayList<ImapResponse>();
        while (true) {
            ImapResponse response = parser.readResponse();
            if (tag.equals(response.getTag())) {
                untagged.add(0, response);
                return untagged;
            }
            untagged.add(response);
        }
    }

    /** Runs a command; a status other than OK is a MessagingException. */
    public List<ImapResponse> executeSimpleCommand(String command) throws MessagingException {
        return execute(command, mParser);
    }

    /** Runs a command whose responses the given parser reads (it shares this stream). */
    public List<ImapResponse> execute(String command, ImapResponseParser parser)
            throws MessagingException {
        try {
            List<ImapResponse> responses = readResponses(parser, sendCommand(command, false));
            // A non-OK tagged status throws without a specific exception type, unlike the IOERROR
            // below.
            if (!responses.get(0).isOk()) {
                throw new MessagingException(responses.get(0).getStatusText());
            }
            return responses;
        } catch (IOException e) {
            mLogger.logLastDiscourse();
            // An I/O error drops the session, so the next use needs open again.
            close();
            throw new MessagingException(MessagingException.IOERROR, e.toString());
        }
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public DiscourseLogger getLogger() {
        return mLogger;
    }

    /** Logs out and closes the socket; failures are only logged. */
    public void close() {
        if (mSocket == null) {
            return;
        }
        try {
            // LOGOUT is sent only on a live socket, and its reply is read before the socket is
            // closed.
            if (mSocket.isConnected() && !mSocket.isClosed() && mOut != null) {
                readResponses(mParser, sendCommand("LOGOUT", false));
            }
            mSocket.close();
        } catch (IOException e) {
            LogUtils.d(Logging.LOG_TAG, "Closing IMAP connection: %s", e);
        }
        // Reset even when closing failed, so the next open reconnects.
        mSocket = null;
    }
}
