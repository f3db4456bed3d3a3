/*
 * Colours pass through the int constructor, which forces full alpha, so duplicate, match,
 * isDefault and getHtmlColor work on opaque ARGB values; strings are parsed by
 * FormatBgColor.getHtmlColor.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.ForegroundColorSpan;

/** Text colour, read from and written as "#RRGGBB". */
public class FormatFgColor extends ForegroundColorSpan implements FormatStyle {

    public FormatFgColor(int color) {
        // 0x336699 becomes 0xFF336699, so a colour read without alpha still draws visibly.
        super(0xFF000000 | color);
    }

    public FormatFgColor(String color) {
        this(FormatBgColor.getHtmlColor(color.trim()));
    }

    @Override
    public FormatFgColor duplicate() {
        return new FormatFgColor(getForegroundColor());
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_fgColor;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format span) {
        // Exact ARGB equality: two reds of different shade do not match.
        return (span instanceof FormatFgColor)
                && ((FormatFgColor) span).getForegroundColor() == getForegroundColor();
    }

    @Override
    public boolean isDefault() {
        return getForegroundColor() == DEFAULT_TEXT_COLOR;
    }

    public String getHtmlColor() {
        // The alpha byte is dropped: 0xFF336699 gives "#336699".
        return String.format("#%06X", getForegroundColor() & 0xFFFFFF);
    }
}
