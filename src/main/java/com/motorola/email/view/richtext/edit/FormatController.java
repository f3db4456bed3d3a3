/*
 * Callers drive this class with selection moves, focus changes, setText, the start and end of a
 * paste, and format commands, while it also watches the text as a TextWatcher. Each change to the
 * watched text is recorded in onTextChanged and finished in afterTextChanged, which stamps pending
 * styles on the inserted range and then has RichText check its trailing newline. A paste must be
 * bracketed by onPasteStart and onPasteEnd: the first adds an input filter and suspends pending
 * styles, the second restores the saved filters. Most commands end by reporting the formats at the
 * cursor to the listener.
 */
package com.motorola.email.view.richtext.edit;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBuilder;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.format.FormatParagraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Applies formats for a RichText: a style to the selection, or, with a bare cursor, to the text
 * typed next; a paragraph format to the lines of the selection. Puts the copied formats on pasted
 * text, keeps the hidden trailing newline after edits and tells its listener the formats at the
 * cursor.
 */
class FormatController implements TextWatcher {
    private final RichText mRichText;
    /**
     * May be null, in which case reportFormatAtCursor does nothing.
     */
    private FormatListener mListener;

    /** Styles to put on, or take off, the next typed text. */
    private final List<Format> mPendingAdd = new ArrayList<Format>();
    /**
     * addFormat and removeFormat take a type out of both lists before adding it to one, so a type
     * is pending in at most one list, and the latest choice wins.
     */
    private final List<Format> mPendingRemove = new ArrayList<Format>();

    /**
     * The text that the last setText put in. Changes to any other (setText's own) are left alone,
     * so the trailing newline is not added while setText runs.
     */
    private Editable mText;
    /**
     * Range of the text inserted by the change in progress; mChangeEnd is -1 when no change to
     * mText is between onTextChanged and afterTextChanged.
     */
    private int mChangeStart;
    private int mChangeEnd = -1;

    /**
     * mPasting stops afterTextChanged from applying pending styles; mPasteClip is the formatted
     * copy to match; mFilters is the filter array saved by onPasteStart.
     */
    private boolean mPasting;
    private Editable mPasteClip;
    private InputFilter[] mFilters;

    /** While pasting, puts the copied formats on the pasted text, and drops any other spans. */
    private final InputFilter mPasteFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // The match is on plain text: if the clip holds a bold "ab" and "ab" is pasted, the
            // bold copy goes in; a String return carries no spans, so other pasted text arrives
            // plain.
            final String text = source.subSequence(start, end).toString();
            if (mPasteClip != null && mPasteClip.toString().equals(text)) {
                // A fresh copy each time keeps the clip's span objects out of the editor text.
                return FormatBuilder.subSequence(mPasteClip, 0, mPasteClip.length());
            }
            return text;
        }
    };

    FormatController(RichText richText) {
        mRichText = richText;
        // Registered here so every later change to the text reaches onTextChanged and
        // afterTextChanged.
        richText.addTextChangedListener(this);
    }

    void setFormatListener(FormatListener listener) {
        mListener = listener;
        // Reports at once so a new listener starts with the current state.
        reportFormatAtCursor();
    }

    void onPasteStart(Editable clip) {
        mPasting = true;
        mPasteClip = clip;
        mFilters = mRichText.getFilters();
        // The paste filter goes last, so it sees the output of the existing filters; if one of
        // them changed the text, the comparison fails and the paste is plain.
        final InputFilter[] filters = Arrays.copyOf(mFilters, mFilters.length + 1);
        filters[mFilters.length] = mPasteFilter;
        mRichText.setFilters(filters);
    }

    void onPasteEnd() {
        // Must follow onPasteStart, since it puts back the array saved there.
        mRichText.setFilters(mFilters);
        mPasting = false;
        mPasteClip = null;
        reportFormatAtCursor();
    }

    void setFocus(boolean focused) {
        if (!focused) {
            clearPendingStyle();
        }
        reportFormatAtCursor();
    }

    /**
     * From now on only this Editable counts as the watched text; any recorded change and pending
     * style belong to the old text and are dropped.
     */
    void onTextSet() {
        mText = mRichText.getEditableText();
        mChangeEnd = -1;
        clearPendingStyle();
        reportFormatAtCursor();
    }

    void setSelection(int selStart, int selEnd) {
        // A cursor moved by typing keeps nothing pending anyway; one moved elsewhere drops it.
        if (mChangeEnd < 0) {
            clearPendingStyle();
        }
        reportFormatAtCursor();
    }

    void clearPendingStyle() {
        mPendingAdd.clear();
        mPendingRemove.clear();
    }

    void addFormat(Format format) {
        final Editable text = mRichText.getEditableText();
        final int start = mRichText.getSelectionStart();
        final int end = mRichText.getSelectionEnd();

        if (format instanceof FormatParagraph) {
            // A paragraph format needs the newline that ends its line.
            mRichText.addNewLine(text);
            // Widens the range to whole lines, as SPAN_PARAGRAPH needs: in "ab\ncd\n" a selection
            // 1..4 becomes 0..6.
            int lineStart = lineStart(text, start);
            int lineEnd = lineEnd(text, end);
            // Matching paragraph spans in the range are merged into one span over their union
            // rather than left overlapping.
            for (FormatParagraph span : text.getSpans(lineStart, lineEnd, FormatParagraph.class)) {
                if (span.match(format)) {
                    lineStart = Math.min(lineStart, text.getSpanStart(span));
                    lineEnd = Math.max(lineEnd, text.getSpanEnd(span));
                    text.removeSpan(span);
                }
            }
            text.setSpan(format, lineStart, lineEnd, Spanned.SPAN_PARAGRAPH);
        } else if (start == end) {
            // With a bare cursor nothing is changed in the text; the style waits for the next
            // typed text, e.g. picking red then blue leaves only blue pending.
            removeType(mPendingRemove, format);
            removeType(mPendingAdd, format);
            mPendingAdd.add(format);
        } else {
            // Spans of the same type come off the selection first, so a new colour does not lie on
            // top of an old one; EXCLUSIVE_INCLUSIVE lets text typed at the end extend it.
            clearStyle(text, format, start, end);
            text.setSpan(format, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mRichText.restartInput();
        }
        reportFormatAtCursor();
    }

    void removeFormat(Format format) {
        final Editable text = mRichText.getEditableText();
        final int start = mRichText.getSelectionStart();
        final int end = mRichText.getSelectionEnd();

        if (format instanceof FormatParagraph) {
            for (FormatParagraph span : text.getSpans(start, end, FormatParagraph.class)) {
                if (span.match(format)) {
                    // Splits the span so only the lines of the selection lose it.
                    FormatBuilder.removeParagraph(text, span, start, end);
                }
            }
        } else if (start == end) {
            removeType(mPendingAdd, format);
            removeType(mPendingRemove, format);
            mPendingRemove.add(format);
        } else {
            // Unlike addFormat, nothing is set after clearing.
            clearStyle(text, format, start, end);
            mRichText.restartInput();
        }
        reportFormatAtCursor();
    }

    void reportFormatAtCursor() {
        if (mListener == null) {
            return;
        }
        final Editable text = mRichText.getEditableText();
        final int start = mRichText.getSelectionStart();
        final int end = mRichText.getSelectionEnd();
        // With a bare cursor, the styles of the character before it are the ones typing extends.
        final int from = (start == end && start > 0) ? start - 1 : start;
        // Keeps the range at least one character wide: a cursor at 0 gives 0..1, a cursor at 5
        // gives 4..5, a selection 2..6 stays 2..6.
        final int to = Math.max(end, from + 1);

        final List<Format> formats = new ArrayList<Format>();
        for (Format span : text.getSpans(from, to, Format.class)) {
            final int spanStart = text.getSpanStart(span);
            final int spanEnd = text.getSpanEnd(span);
            // A paragraph format counts when it covers the cursor's line position; a style must
            // cover the whole range, so a selection partly bold is not reported bold.
            final boolean covers = (span instanceof FormatParagraph)
                    ? spanStart <= start && spanEnd > start
                    : spanStart <= from && spanEnd >= to;
            // Pending removals hide spans of their type, and pending additions are reported as if
            // applied.
            if (covers && !containsType(mPendingRemove, span)) {
                formats.add(span);
            }
        }
        formats.addAll(mPendingAdd);
        mListener.onFormatChanged(formats);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Identity comparison, so only the text from the last setText is tracked.
        if (s == mText) {
            mChangeStart = start;
            mChangeEnd = start + count;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != mText) {
            return;
        }
        final int start = mChangeStart;
        final int end = mChangeEnd;
        // Reset first, so a later setSelection treats the cursor as moved elsewhere again.
        mChangeEnd = -1;

        // Deletions insert nothing, so pending styles survive them. Typing "x" at 3 with bold
        // pending gives start 3, end 4 and a bold span 3..4, which then grows with further typing,
        // so the pending list can be cleared.
        if (!mPasting && end > start) {
            for (Format format : mPendingRemove) {
                clearStyle(s, format, start, end);
            }
            for (Format format : mPendingAdd) {
                clearStyle(s, format, start, end);
                // A duplicate, so the pending object itself is never placed in the text.
                s.setSpan(format.duplicate(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            clearPendingStyle();
        }
        mRichText.checkNewLine(s);
    }

    /** Takes styles of format's type off start..end, keeping their parts outside it. */
    private static void clearStyle(Editable text, Format format, int start, int end) {
        for (Format span : text.getSpans(start, end, Format.class)) {
            final int spanStart = text.getSpanStart(span);
            final int spanEnd = text.getSpanEnd(span);
            if (span.getType() != format.getType() || spanStart >= end || spanEnd <= start) {
                continue;
            }
            final int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(span, spanStart, start, flags);
            }
            if (spanEnd > end) {
                text.setSpan(span.duplicate(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Compares by type, not value: any pending colour is removed for a new colour.
     */
    private static void removeType(List<Format> formats, Format format) {
        for (Iterator<Format> it = formats.iterator(); it.hasNext();) {
            if (it.next().getType() == format.getType()) {
                it.remove();
            }
        }
    }

    private static boolean containsType(List<Format> formats, Format format) {
        for (Format f : formats) {
            if (f.getType() == format.getType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first position of the line holding pos: in "ab\ncd" pos 4 gives 3; with no earlier
     * newline, -1 + 1 gives 0.
     */
    private static int lineStart(Editable text, int pos) {
        return pos == 0 ? 0 : text.toString().lastIndexOf('\n', pos - 1) + 1;
    }

    /**
     * The position after the line's newline, so the newline belongs to the line; with none left,
     * the text length.
     */
    private static int lineEnd(Editable text, int pos) {
        final int nl = text.toString().indexOf('\n', pos);
        return nl < 0 ? text.length() : nl + 1;
    }
}
