/*
 * Holds a page-level background color, stored fully opaque and built from an int or an HTML-style
 * "#RRGGBB" string; match and isDefault both compare that opaque value.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Color;

public class FormatBgColor implements Format {
    private final int mColor;

    public FormatBgColor(int color) {
        // ORs in full alpha, so 0x00FF00 becomes 0xFF00FF00, which lets isDefault compare against
        // opaque white.
        mColor = 0xFF000000 | color;
    }

    public FormatBgColor(String color) {
        this(getHtmlColor(color));
    }

    @Override
    public Format duplicate() {
        return new FormatBgColor(mColor);
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bgColor;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.PAGE;
    }

    @Override
    public boolean match(Format span) {
        return (span instanceof FormatBgColor)
                && (((FormatBgColor) span).getBackgroundColor() == mColor);
    }

    @Override
    public boolean isDefault() {
        return (mColor == DEFAULT_BACK_COLOR);
    }

    public int getBackgroundColor() {
        return mColor;
    }

    /**
     * Null, a lone '#', a string with no leading '#' or bad hex digits all give white; "#FF0000"
     * parses to 0xFF0000.
     */
    public static int getHtmlColor(String color) {
        int result = Color.WHITE;
        try {
            if (color != null) {
                if (color.length() > 1 && color.charAt(0) == '#') {
                    result = Integer.parseInt(color.substring(1), 16);
                }
            }
        } catch (NumberFormatException ignore) {
        }
        return result;
    }
}
