/*
 * Holds one account row as the provider returns it and carries it between components as a
 * Parcelable. Builder.buildFrom reads the cursor's current row by column name, turning the URI
 * columns into Uri objects and the address-suggestions integer into a boolean inside Settings.
 * writeToParcel and CREATOR use one fixed field order: uri, type, email address, folder list uri,
 * settings uri, cert alias, then the suggestions flag as 0 or 1.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** An account as the mail UI sees it: a row of UIProvider.ACCOUNTS_PROJECTION. */
public class Account implements Parcelable {
    /** uiaccount/<id>; its last segment is the account id. */
    public Uri uri;
    /** The account manager type: com.android.exchange for Exchange, else com.android.email. */
    public String type;
    private String emailAddress;
    /** The folders at the top of the account's tree. */
    public Uri folderListUri;
    /** Opened with ACTION_EDIT to show the account's settings. */
    public Uri settingsIntentUri;
    public Settings settings;

    public static Builder builder() {
        return new Builder();
    }

    /** Builds accounts from the provider's rows. */
    public static class Builder {
        /**
         * Reads only the current row, so the caller must position the cursor first, as the
         * conversation view does with moveToFirst. A missing column makes getColumnIndexOrThrow
         * throw IllegalArgumentException.
         */
        public Account buildFrom(Cursor c) {
            final Account a = new Account();
            a.uri = uri(c, UIProvider.AccountColumns.URI);
            a.type = c.getString(c.getColumnIndexOrThrow(UIProvider.AccountColumns.TYPE));
            a.emailAddress = c.getString(
                    c.getColumnIndexOrThrow(UIProvider.AccountColumns.EMAIL_ADDRESS));
            a.folderListUri = uri(c, UIProvider.AccountColumns.FOLDER_LIST_URI);
            a.settingsIntentUri = uri(c, UIProvider.AccountColumns.SETTINGS_INTENT_URI);
            a.settings = new Settings(
                    c.getString(c.getColumnIndexOrThrow(UIProvider.AccountColumns.CERT_ALIAS)),
                    c.getInt(c.getColumnIndexOrThrow(
                            UIProvider.AccountColumns.ADDRESS_SUGGESTIONS)) != 0);
            return a;
        }

        private static Uri uri(Cursor c, String column) {
            return Uri.parse(c.getString(c.getColumnIndexOrThrow(column)));
        }
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(type);
        dest.writeString(emailAddress);
        dest.writeParcelable(folderListUri, flags);
        dest.writeParcelable(settingsIntentUri, flags);
        dest.writeString(settings.certAlias);
        dest.writeInt(settings.isAddressSuggestionsEnabled() ? 1 : 0);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            final Account a = new Account();
            // Uri's class loader is used because every parcelable that writeToParcel writes is a
            // Uri.
            final ClassLoader loader = Uri.class.getClassLoader();
            a.uri = in.readParcelable(loader);
            a.type = in.readString();
            a.emailAddress = in.readString();
            a.folderListUri = in.readParcelable(loader);
            a.settingsIntentUri = in.readParcelable(loader);
            // The cert alias is read before the int because it was written first; the int is 1 or
            // 0 as written.
            a.settings = new Settings(in.readString(), in.readInt() != 0);
            return a;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
