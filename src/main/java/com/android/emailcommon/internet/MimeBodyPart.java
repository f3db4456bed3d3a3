/*
 * A single part of a multipart message, whose header fields live in a MimeHeader and whose content
 * is a Body. The content-type, disposition, content-id and MIME-type getters all read from those
 * header fields.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.BodyPart;

/** A part of a MIME multipart. */
public class MimeBodyPart extends BodyPart {
    protected final MimeHeader mHeader = new MimeHeader();
    protected Body mBody;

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
        // A part with no Content-Type field counts as text/plain.
        return contentType == null ? "text/plain" : contentType;
    }

    @Override
    public String getDisposition() {
        return mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_DISPOSITION);
    }

    @Override
    public String getContentId() {
        // The first Content-ID with surrounding angle brackets removed: "<img1@x>" gives "img1@x";
        // null when absent.
        return MimeUtility.stripAngleBrackets(mHeader.getFirstHeader(MimeHeader.HEADER_CONTENT_ID));
    }

    @Override
    public String getMimeType() {
        // Only the type before the first ';' of the unfolded Content-Type: "text/html;
        // charset=utf-8" gives "text/html".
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
