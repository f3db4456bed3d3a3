/*
 * Keeps per-account statistics about a correspondent address (name, last-modified time, and counts
 * of mail received, sent to and sent in copy) as rows of the address-history table behind the
 * email content provider. initAddressHistory must run first, because it sets the static
 * CONTENT_URI that the constructor, restore, the lookup query and the bulk delete all read. Rows
 * are read by projecting CONTENT_PROJECTION and mapping columns by fixed index in restore. They
 * are written through toContentValues, flattened into a Parcel by writeToParcel, and removed per
 * account by a background serial task.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.R;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;

public class AddressHistory extends MotorolaEmailContent implements MotorolaEmailContent.AddressHistoryColumns,Parcelable {

    /**
     * Null until initAddressHistory runs, so instances built before that call keep a null
     * mBaseUri.
     */
    private static Uri CONTENT_URI;
    public static final String TABLE_NAME = "Motorola_Address_History";
    private static final String[] CONTENT_PROJECTION = {ID, ACCOUNT_EMAIL_ADDRESS, EMAIL, NAME, LAST_MODIFIED, EMAILS_RECEIVED, EMAILS_SENT_TO, EMAILS_SENT_CC_BCC,};
    /**
     * These literal column names equal the values of ACCOUNT_EMAIL_ADDRESS and EMAIL, so a row
     * must match on both account and address.
     */
    private static final String SELECTION_EMAIL = "account_email_address=? AND email=?";
    /**
     * Each index is a position in CONTENT_PROJECTION; reordering that array means renumbering
     * these constants.
     */
    private static final int CONTENT_ID_COLUMN = 0;
    private static final int CONTENT_ACCOUNT_KEY_COLUMN = 1;
    private static final int CONTENT_EMAIL_KEY_COLUMN = 2;
    private static final int CONTENT_NAME_COLUMN = 3;
    private static final int CONTENT_LAST_MODIFIED_COLUMN = 4;
    private static final int CONTENT_EMAILS_RECEIVED_COLUMN = 5;
    private static final int CONTENT_EMAILS_SENT_TO_COLUMN = 6;
    private static final int CONTENT_EMAILS_SENT_CC_BCC_COLUMN = 7;

    public String mAccountEmailId;
    public String mEmail;
    public String mName;
    public long mLastModified;
    public int mEmailsReceived;
    public int mEmailsSentTo;
    public int mEmailsSentCcBcc;

    public static void initAddressHistory() {
        CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/motorola_address_history");
    }

    public AddressHistory() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * mId is not put here, so these values never write the id column.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ACCOUNT_EMAIL_ADDRESS, mAccountEmailId);
        values.put(EMAIL, mEmail);
        values.put(NAME, mName);
        values.put(LAST_MODIFIED, mLastModified);
        values.put(EMAILS_RECEIVED, mEmailsReceived);
        values.put(EMAILS_SENT_TO, mEmailsSentTo);
        values.put(EMAILS_SENT_CC_BCC, mEmailsSentCcBcc);
        return values;
    }

    /**
     * Reads by fixed index, so the cursor must have been queried with CONTENT_PROJECTION; any
     * other projection shifts every field.
     */
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mAccountEmailId = cursor.getString(CONTENT_ACCOUNT_KEY_COLUMN);
        mEmail = cursor.getString(CONTENT_EMAIL_KEY_COLUMN);
        mName = cursor.getString(CONTENT_NAME_COLUMN);
        mLastModified = cursor.getLong(CONTENT_LAST_MODIFIED_COLUMN);
        mEmailsReceived = cursor.getInt(CONTENT_EMAILS_RECEIVED_COLUMN);
        mEmailsSentTo = cursor.getInt(CONTENT_EMAILS_SENT_TO_COLUMN);
        mEmailsSentCcBcc = cursor.getInt(CONTENT_EMAILS_SENT_CC_BCC_COLUMN);
    }

    /**
     * Returns null when context is null, when the query yields no cursor, or when no row matches;
     * with several matches, only the first row is used.
     */
    public static AddressHistory restoreWithEmailAddress(Context context, String accountEmailId, String addressEmail) {
        AddressHistory addressHistory = null;
        if (context != null) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, SELECTION_EMAIL, new String[]{accountEmailId, addressEmail}, null);
            try {
                if (c != null && c.moveToFirst()) {
                    addressHistory = EmailContent.getContent(context, c, AddressHistory.class);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return addressHistory;
    }
    
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in a fixed order: the id, the three strings, the timestamp, then the three counts.
     * Any reader must consume them in the same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mAccountEmailId);
        dest.writeString(mEmail);
        dest.writeString(mName);
        dest.writeLong(mLastModified);
        dest.writeInt(mEmailsReceived);
        dest.writeInt(mEmailsSentTo);
        dest.writeInt(mEmailsSentCcBcc);
    }
    
    /**
     * For example, id 5 with counts 2, 1 and 0 ends in "...,2,1,0]"; null strings print as "null".
     */
    public String toString(){
        return "[" + mId + "," + mAccountEmailId + "," + mEmail 
                + "," + mName + "," + mLastModified +"," + mEmailsReceived + "," + mEmailsSentTo + "," + mEmailsSentCcBcc +"]";
    }

    /**
     * Deletes every row of the owner account off the main thread. SERIAL_EXECUTOR runs the task
     * one at a time, after any other tasks queued on that executor.
     */
    public static void clearAddressHistory(final Context context, final String ownerEmailAccountAddress) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if(context != null){
                    ContentResolver contentResolver = context.getContentResolver();
                    String[] selectionArgs = {ownerEmailAccountAddress};
                    contentResolver.delete(AddressHistory.CONTENT_URI, "account_email_address = ?", selectionArgs);
                }
                return null;
            }

            // Runs on the main thread only after doInBackground returns, so the toast follows the
            // delete.
            protected void onPostExecute(Void results) {
                Utility.showToast(context, R.string.motorola_address_history_cleared);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }
}
