/*
 * Stand-in for the recipient-chips library (package com.android.ex.chips), which no registry
 * serves: written here from what the app's recipient field calls. The adapter behind a recipient
 * field: filters the contacts provider's e-mail (or phone) rows by the typed prefix, and looks up
 * the contact that holds a typed address.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    public static final int QUERY_TYPE_EMAIL = 0;
    public static final int QUERY_TYPE_PHONE = 1;
    private static final int DEFAULT_PREFERRED_MAX_RESULT_COUNT = 10;

    /** A kind of contacts data row; column 1 of the projection is the destination. */
    public static class Query {
        private final String[] mProjection;
        private final Uri mContentUri;
        private final Uri mContentFilterUri;

        Query(String[] projection, Uri contentUri, Uri contentFilterUri) {
            mProjection = projection;
            mContentUri = contentUri;
            mContentFilterUri = contentFilterUri;
        }

        public String[] getProjection() {
            return mProjection;
        }

        public Uri getContentUri() {
            return mContentUri;
        }

        public Uri getContentFilterUri() {
            return mContentFilterUri;
        }
    }

    public static final class Queries {
        /**
         * Only name, address, contact id and photo are read here. The library's e-mail query also
         * reads the address type and label, the data id, the display-name source and the lookup
         * key.
         */
        public static final Query EMAIL = new Query(new String[] {Contacts.DISPLAY_NAME,
                Email.ADDRESS, Email.CONTACT_ID, Email.PHOTO_THUMBNAIL_URI},
                Email.CONTENT_URI, Email.CONTENT_FILTER_URI);
        public static final Query PHONE = new Query(new String[] {Contacts.DISPLAY_NAME,
                Phone.NUMBER, Phone.CONTACT_ID, Phone.PHOTO_THUMBNAIL_URI},
                Phone.CONTENT_URI, Phone.CONTENT_FILTER_URI);
    }

    /** One row read through a Query's projection. */
    public static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final long contactId;
        public final Uri photoThumbnailUri;

        /** defaultPhoto stands for a row that has no photo of its own. */
        public TemporaryEntry(Cursor cursor, Uri defaultPhoto) {
            displayName = cursor.getString(0);
            destination = cursor.getString(1);
            contactId = cursor.getLong(2);
            String photo = cursor.getString(3);
            photoThumbnailUri = photo != null ? Uri.parse(photo) : defaultPhoto;
        }
    }

    private final Context mContext;
    private final int mPreferredMaxResultCount;
    private final int mQueryMode;
    private final Query mQuery;
    private List<RecipientEntry> mEntries = Collections.emptyList();

    public BaseRecipientAdapter(Context context) {
        this(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, QUERY_TYPE_EMAIL);
    }

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount) {
        this(context, preferredMaxResultCount, QUERY_TYPE_EMAIL);
    }

    public BaseRecipientAdapter(int queryMode, Context context) {
        this(context, DEFAULT_PREFERRED_MAX_RESULT_COUNT, queryMode);
    }

    public BaseRecipientAdapter(int queryMode, Context context, int preferredMaxResultCount) {
        this(context, preferredMaxResultCount, queryMode);
    }

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mPreferredMaxResultCount = preferredMaxResultCount;
        mQueryMode = queryMode;
        mQuery = queryMode == QUERY_TYPE_PHONE ? Queries.PHONE : Queries.EMAIL;
    }

    public Context getContext() {
        return mContext;
    }

    /** The contacts rows whose address is the given one. */
    protected Cursor matchEmailWithContacts(String email) {
        return mContext.getContentResolver().query(
                Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
                Queries.EMAIL.getProjection(), null, null, null);
    }

    /** The entry for the cursor's current row, or null to leave the row out. */
    protected TemporaryEntry constructTemporaryEntryFromCursor(Cursor cursor) {
        return new TemporaryEntry(cursor, null);
    }

    /** The contact's entry for a typed address, or null when no contact holds it. */
    RecipientEntry getMatchingRecipient(String address) {
        if (mQueryMode != QUERY_TYPE_EMAIL) {
            return null;
        }
        Cursor cursor = matchEmailWithContacts(address);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                TemporaryEntry entry = constructTemporaryEntryFromCursor(cursor);
                if (entry != null) {
                    return new RecipientEntry(entry);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Shows the given entries in the drop-down. */
    protected void updateEntries(List<RecipientEntry> entries) {
        mEntries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each drop-down row is a single line of address text here, whereas the library lays out
        // the name, the address and the contact photo in each row.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(getItem(position).toAddressString());
        return view;
    }

    @Override
    public Filter getFilter() {
        // This filter queries only the local contacts filter URI, whereas the library also queries
        // the device's other contact directories and merges their results.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
                if (!TextUtils.isEmpty(constraint)) {
                    Uri uri = mQuery.getContentFilterUri().buildUpon()
                            .appendPath(constraint.toString())
                            .appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
                                    String.valueOf(mPreferredMaxResultCount))
                            .build();
                    Cursor cursor = mContext.getContentResolver().query(uri,
                            mQuery.getProjection(), null, null, null);
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                TemporaryEntry entry = constructTemporaryEntryFromCursor(cursor);
                                if (entry != null) {
                                    entries.add(new RecipientEntry(entry));
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                results.values = entries;
                results.count = entries.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                updateEntries((List<RecipientEntry>) results.values);
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).toAddressString();
            }
        };
    }
}
