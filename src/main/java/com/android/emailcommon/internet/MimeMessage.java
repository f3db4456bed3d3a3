/*
 * A whole mail message as a tree of parts: header fields in a MimeHeader, and a body that is
 * either a MimeMultipart of MimeBodyParts or a single body. A store can build one through the
 * empty constructor and the setters. The stream constructor builds the tree from mime4j's
 * MimeTokenStream events instead, using one stack of open multiparts and one of parent parts to
 * place each header field, part and body. The getters read from the header fields, and
 * Content-Type falls back to text/plain.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.MimeTokenStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/** A MIME message: built part by part by a store, or parsed whole from a stream. */
public class MimeMessage extends Message {
    protected final MimeHeader mHeader = new MimeHeader();
    protected Body mBody;

    public MimeMessage() {
    }

    /**
     * Parses a whole message. Each single part's body holds its decoded content; an attached
     * message (message/rfc822) stays one part whose body is the message's text.
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        MimeTokenStream stream = new MimeTokenStream();
        // Without recursion the parser does not descend into message/rfc822 parts, so an attached
        // message arrives as one body.
        stream.setRecursionMode(MimeTokenStream.M_NO_RECURSE);
        stream.parse(in);
        ArrayDeque<Part> parts = new ArrayDeque<Part>();
        ArrayDeque<MimeMultipart> multiparts = new ArrayDeque<MimeMultipart>();
        // current is the part that receives the next header fields and body; it starts as this
        // message.
        Part current = this;
        try {
            for (int state = stream.next(); state != MimeTokenStream.T_END_OF_STREAM;
                    state = stream.next()) {
                switch (state) {
                    case MimeTokenStream.T_FIELD:
                        // Field values are trimmed before they are stored.
                        current.addHeader(stream.getFieldName(), stream.getFieldValue().trim());
                        break;
                    case MimeTokenStream.T_START_MULTIPART:
                        // For "multipart/alternative" the subtype is "alternative", and the new
                        // multipart reports "multipart/alternative".
                        MimeMultipart multipart =
                                new MimeMultipart(stream.getBodyDescriptor().getSubType());
                        // The multipart becomes the body of the current part and goes on the
                        // stack, so the body parts that follow join it; the innermost open
                        // multipart is always on top.
                        current.setBody(multipart);
                        multiparts.push(multipart);
                        break;
                    case MimeTokenStream.T_END_MULTIPART:
                        // Once its end is reached, later body parts go to the enclosing multipart.
                        multiparts.pop();
                        break;
                    case MimeTokenStream.T_START_BODYPART:
                        MimeBodyPart part = new MimeBodyPart();
                        // The new part joins the innermost open multipart, and the part being left
                        // is pushed so that it can be restored at T_END_BODYPART.
                        multiparts.peek().addBodyPart(part);
                        parts.push(current);
                        current = part;
                        break;
                    case MimeTokenStream.T_END_BODYPART:
                        // Back to the parent part, so fields and bodies after this part attach to
                        // it again.
                        current = parts.pop();
                        break;
                    case MimeTokenStream.T_BODY:
                        // getDecodedInputStream undoes the transfer encoding, and the whole
                        // decoded content is read into memory.
                        current.setBody(
                                new BinaryBody(IOUtils.toByteArray(stream.getDecodedInputStream())));
                        break;
                    default:
                        break;
                }
            }
        } catch (MimeException e) {
            // Parser errors become MessagingException, while I/O errors from the stream propagate
            // as IOException.
            throw new MessagingException("Malformed MIME message", e);
        }
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    @Override
    public void setBody(Body body) {
        mBody = body;
    }

    @Override
    public String getContentType() {
        String contentType = mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_TYPE);
        // A message with no Content-Type field counts as text/plain.
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() {
        return mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
    }

    @Override
    public String getContentId() {
        return MimeUtility.stripAngleBrackets(mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_ID));
    }

    @Override
    public String getMimeType() {
        // Only the type before the first ';': "multipart/mixed; boundary=x" gives
        // "multipart/mixed".
        return MimeUtility.getHeaderParameter(MimeUtility.unfold(getContentType()), null);
    }

    @Override
    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    @Override
    public void setHeader(String name, String value) {
        mHeader.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        mHeader.addHeader(name, value);
    }
}
