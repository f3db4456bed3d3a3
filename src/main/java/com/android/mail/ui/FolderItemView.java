/*
 * A LinearLayout row that finds its icon and name views once inflation ends, then shows a folder's
 * name through bind and its icon resource through setIcon.
 */
package com.android.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mail.R;
import com.android.mail.providers.Folder;

/** A folder row: its icon and name (layout folder_item). */
public class FolderItemView extends LinearLayout {
    private ImageView mIcon;
    private TextView mName;

    public FolderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views exist only after inflation, so bind and setIcon must not run before
        // onFinishInflate.
        mIcon = (ImageView) findViewById(R.id.folder_icon);
        mName = (TextView) findViewById(R.id.folder_name);
    }

    /** Shows the folder's name; callers pass no parent. */
    public void bind(Folder folder, Folder parent) {
        mName.setText(folder.name);
    }

    public void setIcon(Folder folder) {
        mIcon.setImageResource(folder.iconResId);
    }
}
