/*
 * Serializes a stored message to a stream as MIME text: writeTo writes the header fields and then
 * the body entity, chosen by the WRITE_HEADER and WRITE_BODY bits. When the message has an id, a
 * null attachment list and a missing text and HTML body are loaded from the provider. Each
 * attachment's bytes come from the row, or else from its content or cached-file URI. All writing
 * goes through one UTF-8 Writer via writeHeader and writeBase64Part; it is flushed but never
 * closed, so the caller keeps ownership of the stream.
 */
package com.android.emailcommon.internet;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.android.emailcommon.provider.EmailContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes a stored message as an RFC 822 (MIME) message: its header fields, then its body (HTML
 * if it has any, else text) with its attachments in a multipart/mixed, or a multipart/related
 * when some are inline parts that the HTML names by their Content-ID.
 */
public class Rfc822Output {
    /**
     * Bit flags for the parts argument; WRITE_HEADER | WRITE_BODY (3) writes a whole message.
     */
    public static final int WRITE_HEADER = 1;
    public static final int WRITE_BODY = 2;
    private static final String CRLF = "\r\n";

    public static void writeTo(Context context, EmailContent.Message message, OutputStream out,
            boolean useSmartReply, boolean sendBcc, List<EmailContent.Attachment> attachments)
            throws IOException {
        writeTo(context, message, out, useSmartReply, sendBcc, attachments,
                WRITE_HEADER | WRITE_BODY);
    }

    /**
     * parts: WRITE_HEADER for the message's own header fields (no blank line after them),
     * WRITE_BODY for the body entity with its MIME-Version and Content-Type, both for the whole
     * message.
     */
    public static void writeTo(Context context, EmailContent.Message message, OutputStream out,
            boolean useSmartReply, boolean sendBcc, List<EmailContent.Attachment> attachments,
            int parts) throws IOException {
        // Only flushed at the end, never closed, because closing the Writer would also close the
        // caller's stream.
        final Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        if ((parts & WRITE_HEADER) != 0) {
            // Locale.US keeps the day and month names in English, as the Date field needs; a
            // timestamp of 0 falls back to the current time.
            writeHeader(w, "Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
                    Locale.US).format(new Date(message.mTimeStamp != 0 ? message.mTimeStamp
                    : System.currentTimeMillis())));
            writeHeader(w, "Subject", encode(message.mSubject));
            // A message without a Message-ID gets a random one in angle brackets, new on each
            // call.
            writeHeader(w, "Message-ID", message.mMessageId != null ? message.mMessageId
                    : "<" + UUID.randomUUID() + "@android>");
            writeHeader(w, "From", message.mFrom);
            writeHeader(w, "To", message.mTo);
            writeHeader(w, "Cc", message.mCc);
            if (sendBcc) {
                writeHeader(w, "Bcc", message.mBcc);
            }
            writeHeader(w, "Reply-To", message.mReplyTo);
            // Importance 1 writes no field; 2 gives "high", and any other value, 0 included, gives
            // "low".
            if (message.mImportance != 1) {
                writeHeader(w, "Importance", message.mImportance == 2 ? "high" : "low");
            }
        }
        if ((parts & WRITE_BODY) != 0) {
            writeHeader(w, "MIME-Version", "1.0");
            // Only a null list triggers the lookup. An empty list from the caller means no
            // attachments, and an unsaved message (id -1) stays with none.
            if (attachments == null) {
                attachments = message.mId == -1 ? null : Arrays.asList(EmailContent.Attachment
                        .restoreAttachmentsWithMessageId(context, message.mId));
            }
            String text = message.mText;
            String html = message.mHtml;
            // The stored Body row is consulted only when the message carries neither text nor HTML
            // and has been saved.
            if (text == null && html == null && message.mId != -1) {
                final EmailContent.Body body =
                        EmailContent.Body.restoreBodyWithMessageId(context, message.mId);
                if (body != null) {
                    text = body.mTextContent;
                    html = body.mHtmlContent;
                }
            }
            // Without attachments the body part is the whole message: its Content-Type follows
            // MIME-Version directly and no boundary is written.
            final boolean multipart = attachments != null && !attachments.isEmpty();
            boolean related = false;
            // A single attachment with a Content-ID is enough to make the container
            // multipart/related.
            for (int i = 0; multipart && i < attachments.size(); i++) {
                related |= attachments.get(i).mContentId != null;
            }
            // Delimiter lines put "--" in front of this, so they start with "----_android_".
            final String boundary = "--_android_" + UUID.randomUUID();
            if (multipart) {
                writeHeader(w, "Content-Type", (related ? "multipart/related" : "multipart/mixed")
                        + "; boundary=\"" + boundary + "\"");
                // This blank line ends the message's header block before the first delimiter.
                w.write(CRLF);
                w.write("--" + boundary + CRLF);
            }
            // HTML wins over text when both exist; with neither, an empty text/plain part is
            // written.
            writeBase64Part(w, (html != null ? "text/html" : "text/plain") + "; charset=utf-8",
                    null, null, (html != null ? html : text != null ? text : "")
                            .getBytes(StandardCharsets.UTF_8));
            if (multipart) {
                for (EmailContent.Attachment a : attachments) {
                    // Each delimiter starts on a line of its own, after the base64 of the part
                    // before it.
                    w.write(CRLF + "--" + boundary + CRLF);
                    writeBase64Part(w, a.mMimeType != null ? a.mMimeType
                            : "application/octet-stream", a.mFileName, a.mContentId,
                            content(context, a));
                }
                // The closing delimiter ends with "--" and closes the multipart.
                w.write(CRLF + "--" + boundary + "--" + CRLF);
            }
        }
        w.flush();
    }

    /**
     * Takes the first source present: the bytes held in the row, then mContentUri, then
     * mCachedFileUri. With none it returns an empty array, so the part is written empty. The whole
     * content is read into memory before encoding.
     */
    private static byte[] content(Context context, EmailContent.Attachment a) throws IOException {
        if (a.mContentBytes != null) {
            return a.mContentBytes;
        }
        final String uri = a.mContentUri != null ? a.mContentUri : a.mCachedFileUri;
        if (uri == null) {
            return new byte[0];
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            // Copies in 8192-byte chunks until read reports the end; the try block closes the
            // stream on success and on failure alike.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Writes one MIME part: its headers, a blank line, then the data in base64 with CRLF line
     * endings. A file name adds both a name parameter and a Content-Disposition, which is inline
     * when the part has a Content-ID and attachment otherwise.
     */
    private static void writeBase64Part(Writer w, String contentType, String fileName,
            String contentId, byte[] data) throws IOException {
        writeHeader(w, "Content-Type", contentType
                + (fileName != null ? "; name=\"" + encode(fileName) + "\"" : ""));
        writeHeader(w, "Content-Transfer-Encoding", "base64");
        if (contentId != null) {
            writeHeader(w, "Content-ID", "<" + contentId + ">");
        }
        if (fileName != null) {
            writeHeader(w, "Content-Disposition", (contentId != null ? "inline" : "attachment")
                    + "; filename=\"" + encode(fileName) + "\"");
        }
        w.write(CRLF);
        w.write(Base64.encodeToString(data, Base64.CRLF));
    }

    /**
     * A null or empty value writes nothing, so an absent field such as a missing Cc never appears
     * as an empty line.
     */
    private static void writeHeader(Writer w, String name, String value) throws IOException {
        if (value != null && !value.isEmpty()) {
            w.write(name + ": " + value + CRLF);
        }
    }

    /** A value with other than printable ASCII as an RFC 2047 encoded word. */
    private static String encode(String value) {
        // Values made only of characters 0x20 to 0x7e pass unchanged. Anything else becomes one
        // encoded word over the whole value, which NO_WRAP keeps on one line.
        if (value == null || value.matches("[\\x20-\\x7e]*")) {
            return value;
        }
        return "=?UTF-8?B?" + Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP) + "?=";
    }
}
