/*
 * A bold text style span built on Typeface.BOLD and tagged as a STYLE format; each copy is a fresh
 * instance, and it never counts as the default.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class FormatBold extends StyleSpan implements FormatStyle {

    public FormatBold() {
        super(Typeface.BOLD);
    }

    @Override
    public FormatBold duplicate() {
        return new FormatBold();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bold;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format span) {
        // Matches by type alone, so any non-null bold format matches and null gives false.
        return (span != null && span.getType() == this.getType());
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
