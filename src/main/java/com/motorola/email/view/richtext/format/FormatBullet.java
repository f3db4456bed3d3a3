/*
 * A paragraph-level bullet span that reserves a fixed leading margin and draws a filled dot on the
 * first line of each paragraph, in the color of the nearby text. Matching is by type only, and
 * each copy is a new instance.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class FormatBullet extends BulletSpan implements FormatParagraph {
    private static final int BULLET_RADIUS = 6;
    private static final int BULLET_MARGIN = 20;
    private static final int TRAILING_SPACE_WIDTH = 3;

    @Override
    public boolean match(Format format) {
        return (format.getType() == this.getType());
    }

    @Override
    public FormatBullet duplicate() {
        return new FormatBullet();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bullets;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.PARAGRAPH;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Every line gets the same width, first or not: 2*6 + 20 + 3 = 35 pixels.
        return 2 * BULLET_RADIUS + BULLET_MARGIN + TRAILING_SPACE_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
            int top, int baseline, int bottom,
            CharSequence text, int start, int end,
            boolean first, Layout l) {
        if (first) {
            Paint.Style s = p.getStyle();
            int oldcolor = p.getColor();

            int pos = start;
            // Reads the character just before the line start to pick up that text's FormatFgColor;
            // for the first paragraph it reads the character at offset 0.
            if (pos > 0) pos --;
            Spanned spanned = (Spanned)text;
            // For bullet View change color to original paragraph's color
            FormatFgColor[] formatColor = spanned.getSpans(pos, pos + 1, FormatFgColor.class);
            // The dot is black unless a FormatFgColor covers that character, and the first span
            // found wins.
            int color = Color.BLACK;
            if (formatColor.length > 0){
               color = formatColor[0].getForegroundColor();
            }
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            // The centre sits 26 pixels from x in the paragraph's direction, halfway between top
            // and bottom, so the radius-6 dot spans 20 to 32 inside the 35-pixel margin.
            c.drawCircle(x + dir * 13 * 2, (top + bottom) / 2.0f, BULLET_RADIUS, p);
            // Restores the shared paint's color and style so the text drawn next is not affected.
            p.setColor(oldcolor);
            p.setStyle(s);
        }
    }
}
