/*
 * Parses IMAP responses like its parent but, when given an output stream, turns each literal into
 * an attachment decoded straight into that stream instead of one held in memory. Overriding
 * createImapLiteral lets the parent's parsing route literals here. The nested literal decodes
 * quoted-printable or base64 while reading, writes 16 KB chunks and reports percentage progress to
 * an optional listener. Without an output stream, the parent's literal handling is unchanged.
 */
package com.android.email.mail.store.imap;

import com.android.email.FixedLengthInputStream;
import com.android.email.mail.transport.DiscourseLogger;
import com.android.emailcommon.mail.Folder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.james.mime4j.decoder.Base64InputStream;
import org.apache.james.mime4j.decoder.QuotedPrintableInputStream;

public class MotImapAttachmentResposeParser extends ImapResponseParser {

    private OutputStream mOutputStream;
    private Folder.MessageRetrievalListener mListener;
    /**
     * Only "quoted-printable", in any case, selects quoted-printable decoding; any other value,
     * null included, means base64.
     */
    private String mEncoding;

    public MotImapAttachmentResposeParser(InputStream in, String encoding, DiscourseLogger logger,
            OutputStream outputStream, Folder.MessageRetrievalListener listener) {
        super(in, logger);
        mOutputStream = outputStream;
        mListener = listener;
        mEncoding = encoding;
    }

    @Override
    protected ImapString createImapLiteral(FixedLengthInputStream fixedInput) throws IOException {
        return mOutputStream == null
                ? super.createImapLiteral(fixedInput)
                : new ImapAttachmentLiteral(fixedInput, mEncoding, mOutputStream, mListener);
    }

    /**
     * Represents literals that are decoded straight into an output stream.
     */
    public static class ImapAttachmentLiteral extends ImapString {
        /**
         * Length of the literal as sent, so it counts encoded bytes, not decoded ones.
         */
        private final long mSize;
        private static final int CHUNK_SIZE = 1024*16; //16KB
        
        public ImapAttachmentLiteral(FixedLengthInputStream in, final String encoding,
                OutputStream outputStream, Folder.MessageRetrievalListener listener)
                throws IOException {
            mSize = in.getLength();
            InputStream binaryIn;
            // Calling equalsIgnoreCase on the constant keeps a null encoding from throwing; it
            // falls to base64.
            if ("quoted-printable".equalsIgnoreCase(encoding)) {
                binaryIn = new BufferedInputStream(new QuotedPrintableInputStream(in));
            } else {
                binaryIn = new BufferedInputStream(new Base64InputStream(in));
            }
            
            byte[] buffer = new byte[CHUNK_SIZE];
            // Starts at CHUNK_SIZE only so the loop is entered; the loop actually ends at the
            // break when read returns -1.
            int read = CHUNK_SIZE;
            int totalSize = 0;
            while ((-1 != read) && (binaryIn != null)) {
                read = binaryIn.read(buffer);
                if (read == -1)
                    break;
                // Counts decoded bytes written so far; it is used only when the encoded size is
                // zero.
                totalSize += read;
        
                outputStream.write(buffer, 0, read);
                int percentComplete = 0;
                if (listener != null) {
                    if (mSize == 0) {
                        // With no encoded size known, progress approaches 100 as bytes accumulate:
                        // totalSize 1 gives 0, totalSize 4 gives ceil(75.0) = 75.
                        percentComplete =
                            (int) Math.ceil(100.0 * (1 - 1.0 / totalSize));
                    } else {  
                        // Measured on the encoded bytes consumed, as mSize counts encoded bytes.
                        percentComplete = (int) ((mSize - in.available()) * 100L / mSize);
                    }
                    // If mSize is 1000 and available() reports 250, progress is 750 * 100 / 1000 =
                    // 75.
                    listener.loadAttachmentProgress(percentComplete);
                }
 
            }
            if (listener != null) {
                // A decoder may leave trailing padding or line breaks unread: the end is 100.
                listener.loadAttachmentProgress(100);
            }
        }

        @Override
        public String getString() {
            // The content has already gone to the output stream, so nothing is kept to return.
            return "";
        }

        @Override
        public InputStream getAsStream() {
            return null;
        }

        @Override
        public String toString() {
            // A 2048-byte encoded literal prints as {2048 byte literal(file)}.
            return String.format("{%d byte literal(file)}", mSize);
        }

        public long getSize() {
            return mSize;
        }
    }

}
