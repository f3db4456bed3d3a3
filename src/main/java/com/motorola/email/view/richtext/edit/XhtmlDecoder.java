package com.motorola.email.view.richtext.edit;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBgColor;
import com.motorola.email.view.richtext.format.FormatBold;
import com.motorola.email.view.richtext.format.FormatBullet;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatItalic;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatUnderline;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * This class processes HTML strings into displayable styled text.
 * Not all HTML tags are supported.
 */
class XhtmlDecoder implements ContentHandler, LexicalHandler {

    private final Context mContext;
    private final XMLReader mReader;

    private final String mSource;
    /**
     * Output buffer, filled by SAX callbacks in document order. One decoder converts one source.
     */
    private final Editable mBuilder;

    private int mBgColor;

    /**
     * Creates a constructor with the message body, which is used to build the content of the message.
     */
    public XhtmlDecoder(Context context, String source, SAXParser parser) {
        mContext = context;
        mSource = source;
        mBuilder = Editable.Factory.getInstance().newEditable("");

        try {
            mReader = parser.getXMLReader();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }

        // Do not resolve external entities from the message body.
        try {
            mReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            mReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // The reader does not support these features.
        }
    }

    /**
     * Converts the message into {@link Editable} object.
     */
    public Xhtml.Data convert() {
        // The background stays white unless a div style sets a color.
        mBgColor = Color.WHITE;
        mReader.setContentHandler(this);
        boolean hasNewLine = false;

        // A null source yields empty text, a white background and hasNewLine false.
        if (mSource != null) {
            try {
                mReader.parse(new InputSource(new StringReader(mSource)));

                // Each closing div or li appends '\n', and the last one is dropped here. Example:
                // "<div>x</div><div></div>" builds "x\n\n", which is trimmed to "x\n".
                int len = mBuilder.length();
                if (len > 0 && mBuilder.charAt(len - 1) == '\n') {
                    mBuilder.delete(len - 1, len);
                    len --;
                }
                // A lone '\n' that remains is an empty line. It is dropped unless a paragraph
                // format covers it.
                if (len == 1 && mBuilder.charAt(len - 1) == '\n') {
                    FormatParagraph[] spans = mBuilder.getSpans(0, 1, FormatParagraph.class);
                    if (spans.length == 0) {
                        mBuilder.delete(len - 1, len);
                        len --;
                    }
                }

                fixFormat(mBuilder);

                // Text that ends in '\n' reports it as the trailing newline. Example: "x\n" gives
                // true, and RichText then hides the final '\n'.
                hasNewLine = len > 0 && mBuilder.charAt(len - 1) == '\n';
            } catch (IOException e) {
                // On a parse failure the raw source replaces the partial result as plain text,
                // with hasNewLine false.
                mBuilder.clear();
                mBuilder.append(mSource);
            } catch (SAXException e) {
                mBuilder.clear();
                mBuilder.append(mSource);
            }
        }

        final Xhtml.Data result = new Xhtml.Data();
        result.text = mBuilder;
        result.bgColor = mBgColor;
        result.hasNewLine = hasNewLine;

        return result;
    }

    /**
     * Fix the style applied to the start and end of content.
     *
     *
     * @param src The content to be corrected.
     */
    private void fixFormat(Editable src) {
        Format[] formatSpans = src.getSpans(0, src.length(), Format.class);
        for (Format format : formatSpans) {
            final int start = src.getSpanStart(format);
            final int end = src.getSpanEnd(format);
            // Zero-length spans come from empty elements and are removed.
            if (end == start) {
                src.removeSpan(format);
            } else {
                switch (format.getGroup()) {
                case STYLE:
                    // Style spans that start at offset 0 are inclusive at both ends, so typing
                    // before them takes the style. Other style spans grow only at their end.
                    src.setSpan(format, start, end, start == 0 ? Spanned.SPAN_INCLUSIVE_INCLUSIVE
                            : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case PARAGRAPH:
                    // A list that starts or ends inside a line takes in that whole line.
                    final String str = src.toString();
                    final int nl = str.indexOf('\n', end - 1);
                    src.setSpan(format, str.lastIndexOf('\n', start - 1) + 1,
                            nl < 0 ? str.length() : nl + 1, Spanned.SPAN_PARAGRAPH);
                }
            }
        }
    }

    /**
     * Process the HTML start tag.
     *
     * @param tag the name of the element to be processed.
     * @param attributes the attributes associated with the element.
     */
    private void handleStartTag(String tag, Attributes attributes) {
        // Tags are matched by local name, ignoring case. Unknown tags add no span, but their text
        // is still appended. li has no start handling; only its end tag matters.
        if (tag.equalsIgnoreCase("div")) {
            startDiv(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("ul")) {
            start(mBuilder, new Bullet());
        } else if (tag.equalsIgnoreCase("b")) {
            start(mBuilder, new Bold());
        } else if (tag.equalsIgnoreCase("i")) {
            start(mBuilder, new Italic());
        } else if (tag.equalsIgnoreCase("font")) {
            startFont(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            start(mBuilder, new Underline());
        } else if (tag.equalsIgnoreCase("img")) {
            startImg(mContext, mBuilder, attributes);
        }
    }

    /**
     * Process the HTML end tag.
     * All HTML forms must be closed. In order to cope with the simple rendering,
     * we treat <div> with the same meaning <br />.
     *
     * @param tag the name of the element to be processed.
     */
    private void handleEndTag(String tag) {
        // A closing div or li ends a line. A closing ul wraps everything since its start in one
        // bullet format.
        if (tag.equalsIgnoreCase("div")) {
            handleP(mBuilder);
        } else if (tag.equalsIgnoreCase("li")) {
            handleP(mBuilder);
        } else if (tag.equalsIgnoreCase("ul")) {
            endParagraph(mBuilder, Bullet.class, new FormatBullet());
        } else if (tag.equalsIgnoreCase("b")) {
            end(mBuilder, Bold.class, new FormatBold());
        } else if (tag.equalsIgnoreCase("i")) {
            end(mBuilder, Italic.class, new FormatItalic());
        } else if (tag.equalsIgnoreCase("font")) {
            endFont(mBuilder);
        } else if (tag.equalsIgnoreCase("u")) {
            end(mBuilder, Underline.class, new FormatUnderline());
        }
    }

    /**
     * Add a new line.
     *
     * @see #handleEndTag(java.lang.String)
     * @param text the message body is being processed.
     */
    private void handleP(Editable text) {
        text.append("\n");
    }

    /**
     * Get the last class object appearing.
     *
     * @param text the message body is being processed.
     * @param kind a sign for a class.
     */
    @SuppressWarnings("unchecked")
    private <T> Object getLast(Spanned text, Class<T> kind) {
        final Object[] objs = text.getSpans(0, text.length(), kind);
        // Takes the last span that getSpans returns, or null when none of that kind exists.
        return objs.length == 0 ? null : objs[objs.length - 1];
    }

    /**
     * Add an object for the mapping of HTML's start tag.
     *
     * @param text the message body is being processed.
     * @param mark the object to map the HTML's start tag.
     */
    private void start(Editable text, Object mark) {
        int len = text.length();
        // A zero-length MARK_MARK marker stays at this offset while text is appended after it, so
        // it records where the element began.
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Add a paragraph for the mapping of HTML's end tag.
     *
     * @param text the message body is being processed.
     * @param kind the object corresponding to the HTML's start tag.
     * @param repl the paragraph to map the objects.
     */
    @SuppressWarnings("unchecked")
    private <T> void endParagraph(Editable text, Class<T> kind, Format repl) {
        Object mark = getLast(text, kind);
        int where = text.getSpanStart(mark);

        text.removeSpan(mark);

        // Covers the text from the ul start to the current end. fixFormat later re-flags it as a
        // paragraph span.
        text.setSpan(repl, where, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * End of the style finishes.
     *
     * @param text the message body is being processed.
     * @param kind the object corresponding to the HTML's start tag.
     * @param repl the style object to map kind
     */
    @SuppressWarnings("unchecked")
    private <T> void end(Editable text, Class<T> kind, Format repl) {
        Object mark = getLast(text, kind);
        int where = text.getSpanStart(mark);

        text.removeSpan(mark);

        setFormat(text, repl, where, text.length());
    }

    /**
     * Add smiley.
     *
     * @param context the {@link android.content.Context} associated with the resources.
     * @param text the message body is being processed.
     * @param attributes the attributes associated with the element.
     */
    private void startImg(Context context, Editable text, Attributes attributes) {
        final String alt = attributes.getValue("", "alt");
        final int position = FormatSmiley.getSmileyPosition(alt);

        // Only an img whose alt names a known smiley is kept. The smiley's text is appended and
        // covered by a FormatSmiley span; any other image adds nothing.
        if (position >= 0) {
            final int where = text.length();
            text.append(FormatSmiley.getSmileyText(position));
            text.setSpan(new FormatSmiley(context, position), where, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Start the font's style.
     *
     * @param text the message body is being processed.
     * @param attributes the attributes associated with the element.
     * @see Font
     */
    private void startFont(Editable text, Attributes attributes) {
        final String style = attributes.getValue("", "style");
        int len = text.length();
        // The marker carries the raw style attribute until endFont parses it.
        text.setSpan(new Font(style), len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Font is the end of style.
     *
     * @param text the message body is being processed.
     * @see Font
     */
    @SuppressWarnings("unchecked")
    private void endFont(Editable text) {
        final int len = text.length();
        final Object obj = getLast(text, Font.class);
        final int where = text.getSpanStart(obj);
        text.removeSpan(obj);
        final Font f = (Font) obj;
        // Reads a single "name:value" pair, split at the first colon. Example: "color:#FF0000"
        // gives name "color" and value "#FF0000". A missing style, or one without a colon, adds
        // nothing.
        final int pos = TextUtils.isEmpty(f.mStyle) ? -1 : f.mStyle.indexOf(':');
        if (pos >= 0) {
            final String attr = f.mStyle.substring(0, pos);
            final String value = f.mStyle.substring(pos + 1, f.mStyle.length());

            if ("color".equalsIgnoreCase(attr)) {
                final Format format = new FormatFgColor(value);
                // A color equal to the default is not stored as a span.
                if (!format.isDefault()) {
                    setFormat(text, new FormatFgColor(value), where, len);
                }
            } else if ("font-size".equalsIgnoreCase(attr)) {
                // font-size receives the whole style string, not only the value.
                setFormat(text, new FormatFontSize(FormatFontSize.getRatio(f.mStyle)), where, len);
            } else if ("font-family".equalsIgnoreCase(attr)) {
                setFormat(text, new FormatFontKind(value), where, len);
            }
        }
    }

    /**
     * Parse background color of the div.
     *
     * @param text the message body is being processed.
     * @param attributes the attributes associated with the element.
     */
    private void startDiv(Editable text, Attributes attributes) {
        String styleContent = attributes.getValue("", "style");

        if (!TextUtils.isEmpty(styleContent)) {

            // Takes the text from the first '#' after "background-color" up to ';' or the end.
            // Example: "background-color: #00FF00; margin:0" gives "#00FF00". A color without '#'
            // is ignored, and a later div overrides an earlier one.
            int start = styleContent.indexOf("background-color");
            if (start >= 0) {
                start = styleContent.indexOf('#', start);
            }
            if (start >= 0) {
                int end = styleContent.indexOf(';', start);
                if (end < 0) {
                    end = styleContent.length();
                }
                String color = styleContent.substring(start, end);
                FormatBgColor format = new FormatBgColor(color);
                mBgColor = format.getBackgroundColor();
            }
        }
    }

    /**
     * Set the style for the specified area.
     *
     * If a matching object of the same type ends where the area starts,
     *<br/>it is removed and the new object is extended over its range;
     *<br/>otherwise the new object only covers the area.
     */
    private void setFormat(Editable text, Format format, int start, int end) {
        // A span that starts right after a newline is moved back onto that newline. Example: in
        // "a\nbc", start 2 becomes start 1.
        if (start > 0 && text.charAt(start - 1) == '\n') {
            start--;
        }

        // If the range is empty after that shift, no span is added.
        if (start == end) return;

        // The query starts one character before start, so a span ending exactly at start is found.
        final Format[] objs = text.getSpans(start > 0 ? start - 1 : start, end,
                format.getClass());

        for (Format obj : objs) {
            int objStart = text.getSpanStart(obj);
            int objEnd = text.getSpanEnd(obj);

            // A matching span that ends where this one starts is merged: it is removed, and the
            // new span begins at its start. Only the first such span is merged.
            if (objEnd == start && format.match(obj)) {
                text.removeSpan(obj);
                start = objStart;
                break;
            }
        }

        text.setSpan(format, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Record the font style
     */
    private static class Font {
        public Font(String style) {
            mStyle = style;
        }

        String mStyle;
    }

    /**
     * Markers for HTML start tags:
     * <ul>
     * <li>Bullet - &lt;ul&gt;</li>
     * <li>Bold - &lt;b&gt;</li>
     * <li>Italic - &lt;i&gt;</li>
     * <li>Underline - &lt;u&gt;</li>
     * </ul>
     */
    private static class Bullet {}
    private static class Bold {}
    private static class Italic {}
    private static class Underline {}

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void endCDATA() throws SAXException {
    }

    @Override
    public void endDTD() throws SAXException {
    }

    @Override
    public void endEntity(String name) throws SAXException {
    }

    @Override
    public void startCDATA() throws SAXException {
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    @Override
    public void startEntity(String name) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        handleStartTag(localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one run of text in several calls, and each piece is appended in order.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ch[i + start]);
        }
        mBuilder.append(sb);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }
}
