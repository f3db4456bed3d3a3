/*
 * convert walks the text one line at a time, opening or closing the ul whenever the bullet state
 * of a line differs from the previous one. encodeLine cuts each line at every span start or end
 * and writes each run wrapped in tags for the styles covering it, closing them in reverse order so
 * tags nest. A run that begins a smiley stretches to the smiley's end and becomes a single img.
 * Text and attribute values go through escape. No state is kept between calls.
 */
package com.motorola.email.view.richtext.edit;

import android.text.Editable;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.email.view.richtext.format.FormatSmiley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes the XHTML that XhtmlDecoder reads: one root div with the background colour, a div per
 * line or an li per bulleted line inside ul, b/i/u and one-property font tags, img for smileys
 * (src their image's URI, alt their text). No whitespace between tags, and no entities but the XML ones.
 */
class XhtmlEncoder {

    String convert(Xhtml.Data data) {
        final Editable text = data.text;
        final String str = text.toString();
        final StringBuilder out = new StringBuilder();
        // Alpha is masked off, e.g. 0xFF336699 gives "#336699".
        out.append("<div style=\"background-color:")
                .append(String.format("#%06X", data.bgColor & 0xFFFFFF)).append("\">");

        // Each line ends with its '\n' or the end of the text; the decoder turns every closing
        // div or li back into '\n' and drops the one the root div adds.
        boolean inList = false;
        int start = 0;
        while (start < str.length()) {
            // "a\nb" gives "<div>a</div><div>b</div>"; with a trailing '\n' the loop stops at the
            // text length, writing no empty line for it.
            final int nl = str.indexOf('\n', start);
            final int end = nl < 0 ? str.length() : nl;
            final boolean bullet = isBullet(text, start);
            if (bullet != inList) {
                out.append(bullet ? "<ul>" : "</ul>");
                inList = bullet;
            }
            out.append(bullet ? "<li>" : "<div>");
            encodeLine(text, start, end, out);
            out.append(bullet ? "</li>" : "</div>");
            // end + 1 steps over the newline, which is not written as text.
            start = end + 1;
        }
        if (inList) {
            out.append("</ul>");
        }
        // A visible last newline needs its own empty line, because the hidden one is implied.
        if (!data.hasNewLine && str.endsWith("\n")) {
            out.append("<div></div>");
        }
        return out.append("</div>").toString();
    }

    /**
     * Any paragraph format covering the line's first position makes the line a bullet.
     */
    private static boolean isBullet(Editable text, int lineStart) {
        for (FormatParagraph span : text.getSpans(lineStart, lineStart + 1, FormatParagraph.class)) {
            if (text.getSpanStart(span) <= lineStart && text.getSpanEnd(span) > lineStart) {
                return true;
            }
        }
        return false;
    }

    private static void encodeLine(Editable text, int start, int end, StringBuilder out) {
        int pos = start;
        while (pos < end) {
            // The next position where a format span starts or ends, capped at the line end.
            int next = text.nextSpanTransition(pos, end, Format.class);
            FormatSmiley smiley = null;
            for (FormatSmiley span : text.getSpans(pos, next, FormatSmiley.class)) {
                // Only a smiley starting here and ending within the line is taken whole; if
                // several qualify, the last one found is used.
                if (text.getSpanStart(span) == pos && text.getSpanEnd(span) <= end) {
                    smiley = span;
                    next = text.getSpanEnd(span);
                }
            }

            final List<Format> styles = new ArrayList<Format>();
            // Only styles covering the whole run get tags, and default ones write none.
            for (Format span : text.getSpans(pos, next, Format.class)) {
                if (span.getGroup() == Format.FORMAT_GROUP.STYLE && !span.isDefault()
                        && text.getSpanStart(span) <= pos && text.getSpanEnd(span) >= next) {
                    styles.add(span);
                }
            }
            // Sorting by FORMAT_TYPE declaration order gives a fixed nesting for the same styles
            // wherever they appear.
            Collections.sort(styles, new Comparator<Format>() {
                @Override
                public int compare(Format a, Format b) {
                    return a.getType().compareTo(b.getType());
                }
            });

            for (Format style : styles) {
                out.append('<').append(tag(style));
                if (style instanceof FormatFgColor) {
                    out.append(" style=\"color:").append(((FormatFgColor) style).getHtmlColor());
                } else if (style instanceof FormatFontSize) {
                    // A ratio of 1.5 gives "font-size:1.5em".
                    out.append(" style=\"font-size:")
                            .append(((FormatFontSize) style).getSizeChange()).append("em");
                } else if (style instanceof FormatFontKind) {
                    out.append(" style=\"font-family:")
                            .append(escape(((FormatFontKind) style).getFamily()));
                }
                // Only font tags carry a style attribute, so only they need the closing quote.
                out.append(tag(style).equals("font") ? "\">" : ">");
            }
            if (smiley != null) {
                // The smiley's URI does not depend on the context.
                out.append("<img src=\"").append(escape(smiley.getUri(null)))
                        .append("\" alt=\"").append(escape(smiley.getSmileyText())).append("\"/>");
            } else {
                out.append(escape(text.subSequence(pos, next).toString()));
            }
            for (int i = styles.size() - 1; i >= 0; i--) {
                out.append("</").append(tag(styles.get(i))).append('>');
            }
            pos = next;
        }
    }

    private static String tag(Format style) {
        switch (style.getType()) {
            case format_bold:
                return "b";
            case format_italic:
                return "i";
            case format_underline:
                return "u";
            default:
                return "font";
        }
    }

    /**
     * Escapes the five XML characters; "a<b" gives "a&lt;b". A carriage return becomes a character
     * reference, since XML parsing would otherwise turn it into a newline.
     */
    private static String escape(String s) {
        final StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
