package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grid of a GRID popup. While mListSelectionHidden is set it draws no selection. */
public class DropDownGridView extends GridView {
    public boolean mListSelectionHidden;

    public DropDownGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isInTouchMode() {
        // The grid draws no selector in touch mode.
        return mListSelectionHidden || super.isInTouchMode();
    }
}
