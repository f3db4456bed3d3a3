/*
 * initView builds the buttons in order: four toggles, three list pickers and the smiley picker,
 * then registers this view as the RichText's format listener. onFormatChanged sets each toggle's
 * selected state from the reported formats, and a toggle's click reads that state to choose
 * between removing and adding its format. initView must run before any click, since it sets
 * mRichText.
 */
package com.motorola.email.view.richtext.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.mail.R;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBold;
import com.motorola.email.view.richtext.format.FormatBullet;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatItalic;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.format.FormatUnderline;
import com.motorola.email.view.richtext.toolbar.picker.Picker;
import com.motorola.email.view.richtext.toolbar.picker.SmileyPicker;
import com.motorola.emailcommon.ConfigUtils;

import java.util.List;

/**
 * Format buttons for a RichText: bold, italic, underline and bullet toggle on the selection (or the
 * text typed next) and show the formats at the cursor; colour, size, font and smiley open pickers.
 */
public class ToolbarView extends LinearLayout implements FormatListener {
    /**
     * setVisibility takes this value but the result depends only on the rich text setting.
     */
    public enum VISIBILITY { ALWAYS_VISIBLE }

    /**
     * Parallel to TOGGLE_LABELS and mToggles: entry i of each belongs to the same button, so the
     * orders must match.
     */
    private static final Format.FORMAT_TYPE[] TOGGLES = {
        Format.FORMAT_TYPE.format_bold, Format.FORMAT_TYPE.format_italic,
        Format.FORMAT_TYPE.format_underline, Format.FORMAT_TYPE.format_bullets,
    };
    private static final int[] TOGGLE_LABELS = {
        R.string.format_bold, R.string.format_italic, R.string.format_underline,
        R.string.format_bullet,
    };

    private RichText mRichText;
    private final Button[] mToggles = new Button[TOGGLES.length];

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(RichText richText) {
        mRichText = richText;
        // Clearing first lets initView run again without doubling the buttons.
        removeAllViews();
        final Context context = getContext();
        for (int i = 0; i < TOGGLES.length; i++) {
            final Format.FORMAT_TYPE type = TOGGLES[i];
            mToggles[i] = addButton(context.getString(TOGGLE_LABELS[i]), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selected means the cursor already shows this format, so the click takes it
                    // off.
                    if (v.isSelected()) {
                        mRichText.removeFormat(newFormat(type));
                    } else {
                        mRichText.addFormat(newFormat(type));
                    }
                }
            });
        }
        addPicker(new FormatPicker(context, R.string.format_choose_color,
                R.array.format_color_names, R.array.format_color_values,
                Format.FORMAT_TYPE.format_fgColor));
        addPicker(new FormatPicker(context, R.string.format_choose_size,
                R.array.format_size_names, R.array.format_size_values,
                Format.FORMAT_TYPE.format_fontsize));
        addPicker(new FormatPicker(context, R.string.format_choose_font,
                R.array.format_font_names, R.array.format_font_values,
                Format.FORMAT_TYPE.format_fontkind));
        addPicker(new SmileyPicker(context));
        // Registered last, so any report finds every toggle button already created.
        richText.setFormatListener(this);
    }

    /** Shown only where rich text is supported. */
    public void setVisibility(VISIBILITY visibility) {
        // GONE also gives back the toolbar's space in the layout.
        setVisibility(ConfigUtils.isRichTextSupportEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFormatChanged(List<Format> formats) {
        for (int i = 0; i < TOGGLES.length; i++) {
            boolean on = false;
            for (Format format : formats) {
                // A toggle is on if any reported format has its type: formats bold and red select
                // only the bold button.
                on |= format.getType() == TOGGLES[i];
            }
            mToggles[i].setSelected(on);
        }
    }

    private void addPicker(final Picker picker) {
        addButton(picker.getTitleText(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.show(v, mRichText);
            }
        });
    }

    private Button addButton(String label, OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.format_button);
        button.setOnClickListener(listener);
        // Zero width with weight 1 shares the row equally among all buttons.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private static Format newFormat(Format.FORMAT_TYPE type) {
        switch (type) {
            case format_bold:
                return new FormatBold();
            case format_italic:
                return new FormatItalic();
            case format_underline:
                return new FormatUnderline();
            // Any type other than the three styles gives a bullet, as only TOGGLES entries reach
            // here.
            default:
                return new FormatBullet();
        }
    }

    /** A list of colours, sizes or fonts, named by one array and given by the other. */
    private static class FormatPicker extends Picker {
        private final int mTitle;
        private final String[] mNames;
        private final String[] mValues;
        private final Format.FORMAT_TYPE mType;

        FormatPicker(Context context, int title, int names, int values, Format.FORMAT_TYPE type) {
            super(context);
            mTitle = title;
            // Names and values are read by the same index, so both arrays must have equal length
            // and order.
            mNames = context.getResources().getStringArray(names);
            mValues = context.getResources().getStringArray(values);
            mType = type;
        }

        @Override
        public void onPick(int index) {
            // The string is parsed by the picker's type: a colour string, a size ratio through
            // getRatio, otherwise a font family.
            final String value = mValues[index];
            if (mType == Format.FORMAT_TYPE.format_fgColor) {
                handlePickerResult(new FormatFgColor(value));
            } else if (mType == Format.FORMAT_TYPE.format_fontsize) {
                handlePickerResult(new FormatFontSize(FormatFontSize.getRatio(value)));
            } else {
                handlePickerResult(new FormatFontKind(value));
            }
        }

        @Override
        protected BaseAdapter getAdapter() {
            return new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mNames);
        }

        @Override
        protected int getTitle() {
            return mTitle;
        }

        @Override
        protected PICKER_TYPE getType() {
            return PICKER_TYPE.LIST;
        }
    }
}
