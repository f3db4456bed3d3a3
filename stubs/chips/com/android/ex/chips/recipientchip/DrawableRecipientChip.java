/*
 * Stand-in for the recipient-chips library (package com.android.ex.chips), which no registry
 * serves: written here from what the app's recipient field calls. A chip: the span laid over one
 * recipient's address text, drawn as a rounded box with the recipient's name.
 */
package com.android.ex.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.android.ex.chips.RecipientEntry;

public class DrawableRecipientChip extends ReplacementSpan {
    private static final int PADDING = 12;
    private static final int CONTACT_COLOR = 0xFFBBDEFB;
    private static final int TYPED_COLOR = 0xFFE0E0E0;
    private static final int TEXT_COLOR = 0xFF212121;

    private final RecipientEntry mEntry;
    private final String mText;

    /** text is the address text that the chip covers. */
    public DrawableRecipientChip(RecipientEntry entry, String text) {
        mEntry = entry;
        mText = text;
    }

    public RecipientEntry getEntry() {
        return mEntry;
    }

    /** The text the chip was laid on; once the text under it differs, the chip is broken. */
    public String getText() {
        return mText;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return (int) paint.measureText(mEntry.getDisplayName()) + 2 * PADDING;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        int color = paint.getColor();
        float width = getSize(paint, text, start, end, null);
        float radius = (bottom - top) / 2f;
        paint.setColor(mEntry.getContactId() >= 0 ? CONTACT_COLOR : TYPED_COLOR);
        canvas.drawRoundRect(x, top, x + width, bottom, radius, radius, paint);
        paint.setColor(TEXT_COLOR);
        canvas.drawText(mEntry.getDisplayName(), x + PADDING, y, paint);
        paint.setColor(color);
    }
}
