package com.motorola.email.view.richtext.format;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/** Copies and edits formatted text so that no span object ends up in two places. */
public class FormatBuilder {
    private FormatBuilder() {
    }

    /** The text from start to end with copies of the formats on it, and no other spans. */
    public static Editable subSequence(Editable src, int start, int end) {
        return copy(src, start, end);
    }

    /** Puts a copy of text, formats included, in place of dest's range start..end. */
    public static void replace(Editable dest, int start, int end, Spanned text) {
        dest.replace(start, end, copy(text, 0, text.length()));
    }

    /** Whether the line holding pos has no characters but its newline. */
    public static boolean isLineEmpty(Editable src, int pos) {
        return (pos == 0 || src.charAt(pos - 1) == '\n')
                && (pos >= src.length() || src.charAt(pos) == '\n');
    }

    /** Takes the paragraph format off the lines from start to end, leaving it on the others. */
    public static void removeParagraph(Editable src, FormatParagraph span, int start, int end) {
        final int spanStart = src.getSpanStart(span);
        final int spanEnd = src.getSpanEnd(span);
        final int lineStart = start == 0 ? 0 : src.toString().lastIndexOf('\n', start - 1) + 1;
        final int nl = src.toString().indexOf('\n', end);
        final int lineEnd = nl < 0 ? src.length() : nl + 1;

        src.removeSpan(span);
        if (spanStart < lineStart) {
            src.setSpan(span, spanStart, lineStart, Spanned.SPAN_PARAGRAPH);
        }
        if (spanEnd > lineEnd) {
            src.setSpan(span.duplicate(), lineEnd, spanEnd, Spanned.SPAN_PARAGRAPH);
        }
    }

    private static Editable copy(Spanned src, int start, int end) {
        final Editable result = new SpannableStringBuilder(src.toString().substring(start, end));
        for (Format format : src.getSpans(start, end, Format.class)) {
            final int spanStart = src.getSpanStart(format);
            final int spanEnd = src.getSpanEnd(format);
            // A smiley is copied only whole; other formats are cut to the range.
            if (format.getGroup() == Format.FORMAT_GROUP.INLINE
                    && (spanStart < start || spanEnd > end)) {
                continue;
            }
            final int from = Math.max(spanStart, start) - start;
            final int to = Math.min(spanEnd, end) - start;
            if (from < to) {
                result.setSpan(format.duplicate(), from, to,
                        format.getGroup() == Format.FORMAT_GROUP.STYLE
                                ? Spanned.SPAN_EXCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
