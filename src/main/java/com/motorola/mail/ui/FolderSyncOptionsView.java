/*
 * Binds a settings row of a folder to the title, summary and checkbox of its layout. The child
 * views are found once inflation ends, and every setter writes straight to them.
 */
package com.motorola.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.email.R;

/** A settings row of a folder: title, summary and, if shown, a checkbox (folder_sync_options). */
public class FolderSyncOptionsView extends LinearLayout {
    private TextView mTitle;
    private TextView mSummary;
    private CheckBox mCheckbox;

    public FolderSyncOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The child views exist only after inflation, so the setters may be called only once this
        // method has run.
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.sync_option_title);
        mSummary = (TextView) findViewById(R.id.sync_option_summary);
        mCheckbox = (CheckBox) findViewById(R.id.sync_option_checkbox);
    }

    public void showCheckbox(boolean show, boolean checked) {
        // GONE frees the checkbox's space in the row. The checked state is still set, so isChecked
        // reports it even while the box is hidden.
        mCheckbox.setVisibility(show ? View.VISIBLE : View.GONE);
        mCheckbox.setChecked(checked);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setSummary(int resId) {
        mSummary.setText(resId);
    }

    public void setSummary(CharSequence summary) {
        mSummary.setText(summary);
    }

    public void setChecked(boolean checked) {
        mCheckbox.setChecked(checked);
    }

    public boolean isChecked() {
        return mCheckbox.isChecked();
    }
}
