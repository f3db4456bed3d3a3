package com.android.mail.browse;

/**
 * Where a conversation row draws its icons: the check mark (send error) at the start, S/MIME and
 * importance side by side at the end, each an icon of the given size, vertically centred.
 */
public class ConversationItemViewCoordinates {
    public final float checkmarkX;
    public final float checkmarkY;
    public final float smimeX;
    public final float smimeY;
    public final float importanceX;
    public final float importanceY;

    public ConversationItemViewCoordinates(int width, int height, int iconSize, int margin) {
        float y = (height - iconSize) / 2f;
        checkmarkX = margin;
        checkmarkY = y;
        importanceX = width - margin - iconSize;
        importanceY = y;
        smimeX = importanceX - margin - iconSize;
        smimeY = y;
    }
}
