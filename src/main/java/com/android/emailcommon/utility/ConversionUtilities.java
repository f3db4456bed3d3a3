package com.android.emailcommon.utility;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import java.util.ArrayList;

/** Turns the viewable parts of a message into the fields of its Body and Message rows. */
public class ConversionUtilities {
    private static final int MAX_SNIPPET_LENGTH = 200;

    /** The text and HTML of a message with its snippet and reply/forward marks. */
    public static class BodyFieldData {
        public String textContent;
        public String htmlContent;
        public String snippet;
        public boolean isQuotedReply;
        public boolean isQuotedForward;
    }

    /**
     * Joins the plain parts into the text and the HTML parts into the HTML, in their order. The
     * snippet is the start of the text, or of the HTML without its tags when there is no text.
     */
    public static BodyFieldData parseBodyFields(ArrayList<Part> viewables)
            throws MessagingException {
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        for (Part part : viewables) {
            String content = MimeUtility.getTextFromPart(part);
            if (content == null) {
                continue;
            }
            StringBuilder sb = part.getMimeType().equalsIgnoreCase("text/html") ? html : text;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(content);
        }
        BodyFieldData data = new BodyFieldData();
        data.textContent = text.length() == 0 ? null : text.toString();
        data.htmlContent = html.length() == 0 ? null : html.toString();
        String source = data.textContent != null ? data.textContent
                : data.htmlContent == null ? "" : data.htmlContent
                        .replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ")
                        .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ");
        String snippet = source.replaceAll("\\s+", " ").trim();
        data.snippet = snippet.length() > MAX_SNIPPET_LENGTH
                ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
        return data;
    }
}
