/*
 * Keeps the last lines sent to and received from a server in a bounded queue. Commands are added
 * whole; received bytes are gathered one at a time into a line that is stored when LF arrives or
 * when it reaches 256 chars. logLastDiscourse writes the stored lines, then the unfinished line,
 * as warnings. Each public method locks the logger, so bytes can be added on one thread while
 * another logs.
 */
package com.android.email.mail.transport;

import com.android.emailcommon.Logging;
import com.android.mail.utils.LogUtils;

import java.util.ArrayDeque;

/**
 * Keeps the last lines sent to and received from a mail server, so that they can be logged
 * when something goes wrong.
 */
public class DiscourseLogger {
    private final int mCapacity;
    private final ArrayDeque<String> mLines = new ArrayDeque<String>();
    private final StringBuilder mReceiving = new StringBuilder();

    public DiscourseLogger(int capacity) {
        mCapacity = capacity;
    }

    private void add(String line) {
        // When full, the oldest line makes room, so at most capacity lines are kept.
        if (mLines.size() >= mCapacity) {
            mLines.removeFirst();
        }
        mLines.addLast(line);
    }

    public synchronized void addSentCommand(String command) {
        add(">>> " + command);
    }

    public synchronized void addReceivedByte(int b) {
        // A line longer than 256 chars is stored in pieces; CR is dropped and the text trimmed.
        if (b == '\n' || mReceiving.length() >= 256) {
            add("<<< " + mReceiving.toString().trim());
            mReceiving.setLength(0);
        } else if (b != '\r') {
            mReceiving.append((char) b);
        }
    }

    public synchronized void logLastDiscourse() {
        LogUtils.w(Logging.LOG_TAG, "Last network activities:");
        for (String line : mLines) {
            LogUtils.w(Logging.LOG_TAG, "%s", line);
        }
        // Bytes of a line not yet ended are still shown, since they often hold the last thing the
        // server said.
        if (mReceiving.length() > 0) {
            LogUtils.w(Logging.LOG_TAG, "<<< %s", mReceiving);
        }
    }
}
