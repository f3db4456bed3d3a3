/*
 * Supplies a grid picker of smiley images, in which the adapter shows one image per entry of
 * FormatSmiley's picker resource id array. A pick at an index is wrapped in a new FormatSmiley and
 * passed to handlePickerResult.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.mail.R;
import com.motorola.email.view.richtext.format.FormatSmiley;

/**
 * Smiley picker
 */
public class SmileyPicker extends Picker {
    public SmileyPicker(Context c) {
        super(c);
        setLayoutId(R.layout.motorola_smiley_picker);
    }
    @Override
    public void onPick(int index) {
        // The index is passed straight through, with no range check at this point.
        handlePickerResult(new FormatSmiley(mContext, index));
    }
    @Override
    protected BaseAdapter getAdapter() {
        // A fresh adapter is built on each call; it holds only an inflater, so it carries no state
        // between calls.
        return new SmileyAdapter(mContext);
    }
    @Override
    protected int getTitle() {
        return R.string.format_choose_smiley;
    }
    @Override
    protected PICKER_TYPE getType() {
        return PICKER_TYPE.GRID;
    }
    static class SmileyAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public SmileyAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public final Object getItem(final int position) {
            Object res = null;
            // Returns null for positions outside FormatSmiley's smiley text count, for example -1,
            // or a position equal to that count.
            if (position >= 0 && position < FormatSmiley.getSmileyStrsLength()) {
                res = FormatSmiley.getSmileyText(position);
            }
            return res;
        }
        @Override
        public final long getItemId(final int position) {
            return position;
        }
        @Override
        public final int getCount() {
            // The count follows the picker image id array, so each position maps to exactly one
            // image resource in getView.
            return FormatSmiley.SMILEY_IN_PICKER_RES_IDS.length;
        }
        @Override
        public View getView(final int position,final View convertView,
                final ViewGroup parent) {
            ImageView view = (ImageView)convertView;
            // A recycled view is reused and only has its image swapped; otherwise a new one is
            // inflated with attachToRoot false, leaving the adapter view to add it.
            if (null == view) {
                view = (ImageView)mInflater.inflate(
                    R.layout.motorola_smiley_picker_item, parent, false);
            }
            view.setImageResource(FormatSmiley.SMILEY_IN_PICKER_RES_IDS[position]);
            return view;
        }
    }
}
