package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The decoded content of a single part, held in memory. */
public class BinaryBody implements Body {
    private final byte[] mData;

    public BinaryBody(byte[] data) {
        mData = data;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mData);
    }
}
