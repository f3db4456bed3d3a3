/*
 * Recipient text field that puts new recipients directly after the chip that ends last in the
 * text. getStart gets the chips from getMotoSortedRecipients, which sorts them by the offset where
 * each span starts. It then uses the span end of the final chip plus one. With no chips it returns
 * 0, the start of the text.
 */
package com.motorola.mail.ui.chips;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MotoBaseRecipientEditTextView extends RecipientEditTextView{
    private static final String TAG = "MotoBaseRec";

    public MotoBaseRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the insertion point right after the chip that comes last in the text,
     * ordering the chips by their position in the text.
     */
    @Override
    public int getStart(RecipientEntry entry) {
      Editable editable = getText();
      int insertionPoint = 0;
      // The sort is needed because the last element of the array must be the chip that comes last
      // in the text.
      DrawableRecipientChip[] recips = getMotoSortedRecipients();
      if (recips != null && recips.length > 0) {
        DrawableRecipientChip lastRecip = recips[recips.length - 1];
        // One past the span end of the last chip; for example, a chip spanning offsets 0 to 12
        // gives an insertion point of 13.
        insertionPoint = editable.getSpanEnd(lastRecip) + 1;
      }
      // Logs at warning level on every call, including when the result is 0.
      Log.w(TAG, "last insertion point" + insertionPoint);

      return insertionPoint;
   }

    private DrawableRecipientChip[] getMotoSortedRecipients() {
      // Takes every chip span across the whole text; the order that getSpans returns is not used
      // as the text order.
      DrawableRecipientChip[] recips = getText().getSpans(0, getText()
          .length(), DrawableRecipientChip.class);
      ArrayList<DrawableRecipientChip> recipientsList = new ArrayList<DrawableRecipientChip>(
          Arrays.asList(recips));
      final Spannable spannable = getText();
      Collections.sort(recipientsList, new Comparator<DrawableRecipientChip>() {
        @Override
        public int compare(DrawableRecipientChip first, DrawableRecipientChip second) {
          // Chips with the same start offset compare as 0, and Collections.sort is stable, so such
          // chips keep the order getSpans gave them.
          int firstStart = spannable.getSpanStart(first);
          int secondStart = spannable.getSpanStart(second);
          if (firstStart < secondStart) {
            return -1;
          } else if (firstStart > secondStart) {
            return 1;
          } else {
            return 0;
          }
        }
      });
      return recipientsList.toArray(new DrawableRecipientChip[recipientsList.size()]);
    }
}
