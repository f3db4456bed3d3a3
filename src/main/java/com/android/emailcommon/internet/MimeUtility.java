package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Multipart;
import com.android.emailcommon.mail.Part;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.decoder.Base64InputStream;
import org.apache.james.mime4j.decoder.DecoderUtil;
import org.apache.james.mime4j.decoder.QuotedPrintableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/** Header and body helpers for MIME parts. */
public class MimeUtility {

    /** Joins a folded header value back into one line. */
    public static String unfold(String s) {
        return s == null ? null : s.replaceAll("\r?\n", "");
    }

    /** Unfolds a header value and decodes its RFC 2047 encoded words. */
    public static String unfoldAndDecode(String s) {
        return s == null ? null : DecoderUtil.decodeEncodedWords(unfold(s));
    }

    /**
     * The value of a parameter of a header such as Content-Type, without quotes, or with a null
     * name the header's main value: "text/plain; charset=utf-8" gives "text/plain".
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String[] parts = unfold(header).split(";");
        if (name == null) {
            return parts[0].trim();
        }
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    static String stripAngleBrackets(String id) {
        return id == null ? null : id.trim().replaceAll("^<|>$", "");
    }

    /** Wraps a stream of transfer-encoded content so that it reads decoded. */
    public static InputStream decodeBody(InputStream in, String contentTransferEncoding) {
        String encoding = getHeaderParameter(contentTransferEncoding, null);
        if ("base64".equalsIgnoreCase(encoding)) {
            return new Base64InputStream(in);
        } else if ("quoted-printable".equalsIgnoreCase(encoding)) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    /** The text of a text part in its charset, or null when it is no text or has no body. */
    public static String getTextFromPart(Part part) throws MessagingException {
        Body body = part.getBody();
        String mimeType = part.getMimeType();
        if (body == null || mimeType == null
                || !mimeType.toLowerCase(Locale.US).startsWith("text/")) {
            return null;
        }
        String charset = getHeaderParameter(part.getContentType(), "charset");
        try {
            return new String(IOUtils.toByteArray(body.getInputStream()),
                    charset != null && Charset.isSupported(charset)
                            ? Charset.forName(charset) : StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MessagingException("Unable to read part", e);
        }
    }

    /**
     * Sorts the single parts under a part: plain and HTML text that is not marked as an
     * attachment is viewable, everything else (named parts, other types, attached messages) is
     * an attachment.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), viewables, attachments);
            }
            return;
        }
        String disposition = unfold(part.getDisposition());
        String mimeType = part.getMimeType().toLowerCase(Locale.US);
        boolean attachment = "attachment".equalsIgnoreCase(getHeaderParameter(disposition, null))
                || getHeaderParameter(disposition, "filename") != null
                || getHeaderParameter(part.getContentType(), "name") != null;
        if (!attachment && (mimeType.equals("text/plain") || mimeType.equals("text/html"))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }
}
