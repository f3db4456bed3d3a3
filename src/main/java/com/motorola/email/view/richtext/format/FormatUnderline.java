/*
 * Underline span identified by type: any underline matches another, and, as isDefault is false,
 * the encoder writes a u tag for every underlined run.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.UnderlineSpan;

public class FormatUnderline extends UnderlineSpan implements FormatStyle {

    @Override
    public FormatUnderline duplicate() {
        return new FormatUnderline();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_underline;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format span) {
        return (span != null && span.getType() == this.getType());
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
