package com.android.mail.providers;

/** The settings of an account that the mail UI reads. */
public class Settings {
    /** The key store alias of the account's own S/MIME certificate. */
    public final String certAlias;
    private final boolean mAddressSuggestionsEnabled;

    public Settings(String certAlias, boolean addressSuggestionsEnabled) {
        this.certAlias = certAlias;
        mAddressSuggestionsEnabled = addressSuggestionsEnabled;
    }

    public boolean isAddressSuggestionsEnabled() {
        return mAddressSuggestionsEnabled;
    }
}
