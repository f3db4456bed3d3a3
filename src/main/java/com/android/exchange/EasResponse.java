package com.android.exchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The reply of an Exchange server to one request: its HTTP status, headers and body. */
public class EasResponse {
    private final HttpURLConnection mConnection;
    private final int mStatus;

    public EasResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mStatus = connection.getResponseCode();
    }

    public int getStatus() {
        return mStatus;
    }

    public String getHeader(String name) {
        return mConnection.getHeaderField(name);
    }

    /** The body; an empty stream when the reply has none. */
    public InputStream getInputStream() throws IOException {
        final InputStream in = mStatus < 400 ? mConnection.getInputStream()
                : mConnection.getErrorStream();
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    public void close() {
        mConnection.disconnect();
    }
}
