package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatSmiley;

/**
 * A choice shown in a popup under a toolbar button; the picked format goes to the editor: a
 * smiley is inserted at the cursor, any other format is added to the selection.
 */
public abstract class Picker {
    public enum PICKER_TYPE { GRID, LIST }

    protected final Context mContext;
    private int mLayoutId;
    private RichText mRichText;

    public Picker(Context context) {
        mContext = context;
    }

    void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    public abstract void onPick(int index);

    protected abstract BaseAdapter getAdapter();

    /** String resource that names the choice, shown on its button. */
    protected abstract int getTitle();

    protected abstract PICKER_TYPE getType();

    public String getTitleText() {
        return mContext.getString(getTitle());
    }

    /** Shows the choices under anchor; the one picked goes to richText. */
    public void show(View anchor, RichText richText) {
        mRichText = richText;
        final PopupPicker popup = new PopupPicker(mContext, anchor, getAdapter());
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                onPick(position);
            }
        });
        if (getType() == PICKER_TYPE.GRID) {
            popup.showGrid(mLayoutId);
        } else {
            popup.showList();
        }
        // Turning the device closes the popup; it stops listening once dismissed.
        popup.enable();
    }

    protected void handlePickerResult(Format format) {
        if (format instanceof FormatSmiley) {
            final SpannableStringBuilder smiley = new SpannableStringBuilder();
            ((FormatSmiley) format).insertSmiley(smiley, 0);
            mRichText.insertText(smiley);
        } else {
            mRichText.addFormat(format);
        }
    }
}
