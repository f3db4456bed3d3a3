/*
 * Wraps a TypefaceSpan whose family is trimmed when built; match and isDefault compare family
 * strings exactly, so case matters.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.TypefaceSpan;

/** Font family such as "serif" or "monospace". */
public class FormatFontKind extends TypefaceSpan implements FormatStyle {

    public FormatFontKind(String family) {
        // Trimming makes " serif " match and duplicate as "serif".
        super(family.trim());
    }

    @Override
    public FormatFontKind duplicate() {
        return new FormatFontKind(getFamily());
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_fontkind;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format span) {
        return (span instanceof FormatFontKind)
                && ((FormatFontKind) span).getFamily().equals(getFamily());
    }

    @Override
    public boolean isDefault() {
        return DEFAULT_FONT_KIND.equals(getFamily());
    }
}
