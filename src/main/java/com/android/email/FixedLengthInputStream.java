package com.android.email;

import java.io.IOException;
import java.io.InputStream;

/** Reads exactly the given number of bytes of a stream, then reports its end. */
public class FixedLengthInputStream extends InputStream {
    private final InputStream mIn;
    private final int mLength;
    private int mCount;

    public FixedLengthInputStream(InputStream in, int length) {
        mIn = in;
        mLength = length;
    }

    /** The bytes still to be read. */
    @Override
    public int available() {
        return mLength - mCount;
    }

    @Override
    public int read() throws IOException {
        if (mCount >= mLength) {
            return -1;
        }
        int b = mIn.read();
        if (b != -1) {
            mCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (mCount >= mLength) {
            return -1;
        }
        int n = mIn.read(b, off, Math.min(len, mLength - mCount));
        if (n > 0) {
            mCount += n;
        }
        return n;
    }

    public int getLength() {
        return mLength;
    }

    /** Reads past whatever its reader left, so the underlying stream stands after the literal. */
    public void skipRemaining() throws IOException {
        while (mCount < mLength) {
            long n = mIn.skip(mLength - mCount);
            if (n <= 0) {
                if (read() == -1) {
                    throw new IOException("Stream ended inside a literal");
                }
            } else {
                mCount += n;
            }
        }
    }
}
