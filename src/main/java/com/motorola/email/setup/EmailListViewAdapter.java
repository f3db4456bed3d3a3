/*
 * Adapter for the provider chooser list. getView reuses a recycled row or inflates the layout
 * given to the constructor, then fills its icon, title and description from the ListItem at that
 * position.
 */
package com.motorola.email.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.email.R;

import java.util.List;

/**
 * Binds the chooser's rows: icon, title and description of each ListItem.
 */
public class EmailListViewAdapter extends ArrayAdapter<ListItem> {
    private final int mResource;

    public EmailListViewAdapter(Context context, int resource, List<ListItem> items) {
        super(context, resource, items);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating without attaching lets the ListView add the row itself. A recycled row comes
        // from the same layout, so it already holds the three views.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        ListItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.getImageId());
        ((TextView) row.findViewById(R.id.title)).setText(item.getTitleId());
        ((TextView) row.findViewById(R.id.desc)).setText(item.getDesc());
        return row;
    }
}
