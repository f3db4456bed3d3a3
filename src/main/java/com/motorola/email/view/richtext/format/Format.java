/*
 * Declares the contract that every rich-text format span shares: a type tag, a group, a copy
 * method, a match test against another format and a default check. It also holds the default font,
 * color and text size constants.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Color;

public interface Format {
    static final float DEFAULT_FONT_SIZE = 1.0f;
    static final int DEFAULT_BACK_COLOR = Color.WHITE;
    static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    static final String DEFAULT_FONT_KIND = "sans-serif";
    static final float DEFAULT_TEXT_SIZE = 16f;

    Format duplicate();

    enum FORMAT_TYPE {
        format_unknown, format_bold, format_italic, format_underline, format_smiley,
        format_fontsize, format_fgColor, format_bgColor, format_fontkind,
        format_bullets, format_link,
        format_last_type,
    }

    enum FORMAT_GROUP {
        STYLE, BLOCK, PARAGRAPH, INLINE, PAGE
    }

    FORMAT_TYPE getType();

    FORMAT_GROUP getGroup();

    boolean match(Format format);

    boolean isDefault();
}
