/*
 * Italic style span identified by type: match ignores the span object, so any italic matches any
 * other, and isDefault is false, so the encoder writes an i tag for every italic run.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class FormatItalic extends StyleSpan implements FormatStyle {

    public FormatItalic() {
        super(Typeface.ITALIC);
    }

    @Override
    public FormatItalic duplicate() {
        return new FormatItalic();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_italic;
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
