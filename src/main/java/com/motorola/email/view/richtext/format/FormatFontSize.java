/*
 * Wraps a RelativeSizeSpan; getRatio turns picker or style strings into the ratio, and match and
 * isDefault use exact float equality.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.RelativeSizeSpan;

/** Text size relative to the editor's, written as "font-size:<ratio>em". */
public class FormatFontSize extends RelativeSizeSpan implements FormatStyle {

    public FormatFontSize(float ratio) {
        super(ratio);
    }

    /**
     * Reads "1.5em", "150%" or the whole style "font-size:1.5em"; anything else is the default.
     */
    public static float getRatio(String style) {
        // Without ':' indexOf gives -1, so the whole string is read: "150%" gives 1.5,
        // "font-size:1.5em" gives "1.5em", then 1.5.
        String value = style.substring(style.indexOf(':') + 1).trim().toLowerCase();
        try {
            if (value.endsWith("%")) {
                return Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
            }
            if (value.endsWith("em")) {
                value = value.substring(0, value.length() - 2);
            }
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            // Unparseable text such as "big" falls back to the default size.
            return DEFAULT_FONT_SIZE;
        }
    }

    @Override
    public FormatFontSize duplicate() {
        return new FormatFontSize(getSizeChange());
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_fontsize;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format span) {
        return (span instanceof FormatFontSize)
                && ((FormatFontSize) span).getSizeChange() == getSizeChange();
    }

    @Override
    public boolean isDefault() {
        return getSizeChange() == DEFAULT_FONT_SIZE;
    }
}
