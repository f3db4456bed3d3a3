package com.motorola.email.edit.recipients;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.widget.Filter;

import com.android.emailcommon.provider.EmailContent;
import com.android.ex.chips.RecipientEntry;
import com.android.mail.providers.Account;
import com.motorola.emailcommon.provider.MotorolaEmailContent.AddressHistoryColumns;
import com.motorola.mail.ui.chips.MotoBaseRecipientAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The adapter of a recipient field of an account. With address suggestions on, it offers the
 * addresses of the account's address history: those that a typed prefix begins (the history's
 * constraint URI) and, for the whole field, the most used ones that the field does not hold yet.
 * With suggestions off it is the contacts adapter of the chips library.
 */
public class MotoRecipientAdapter extends MotoBaseRecipientAdapter {
    private static final Uri HISTORY_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/motorola_address_history");
    private static final String[] HISTORY_PROJECTION =
            { AddressHistoryColumns.NAME, AddressHistoryColumns.EMAIL };
    private static final int MAX_SUGGESTIONS = 10;

    private final Account mAccount;

    /** The history entries ready to be shown in the field's drop-down. */
    public static class SuggestionsResult {
        final List<RecipientEntry> mEntries;

        SuggestionsResult(List<RecipientEntry> entries) {
            mEntries = entries;
        }
    }

    public MotoRecipientAdapter(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    public Account getAdapterAccount() {
        return mAccount;
    }

    private boolean suggestionsEnabled() {
        return mAccount != null && mAccount.settings.isAddressSuggestionsEnabled();
    }

    /**
     * The most used history addresses (sent To for the To field, sent Cc/Bcc for the others, then
     * the latest) that none of the field's tokens holds.
     */
    public SuggestionsResult getSuggestions(Rfc822Token[] tokens, boolean ccBcc) {
        final Set<String> present = new HashSet<String>();
        if (tokens != null) {
            for (Rfc822Token token : tokens) {
                present.add(token.getAddress().toLowerCase(Locale.ROOT));
            }
        }
        final String order = (ccBcc ? AddressHistoryColumns.EMAILS_SENT_CC_BCC
                : AddressHistoryColumns.EMAILS_SENT_TO) + " DESC, "
                + AddressHistoryColumns.LAST_MODIFIED + " DESC";
        return new SuggestionsResult(query(HISTORY_URI, MAX_SUGGESTIONS + present.size(), order,
                present));
    }

    public void publishSuggestions(SuggestionsResult suggestions) {
        updateEntries(suggestions.mEntries);
    }

    private List<RecipientEntry> query(Uri uri, int limit, String order, Set<String> skipped) {
        final List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        final Cursor c = getContext().getContentResolver().query(uri.buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit)).build(),
                HISTORY_PROJECTION, AddressHistoryColumns.ACCOUNT_EMAIL_ADDRESS + "=?",
                new String[] { mAccount.getEmailAddress() }, order);
        if (c == null) {
            return entries;
        }
        try {
            while (c.moveToNext() && entries.size() < MAX_SUGGESTIONS) {
                if (!skipped.contains(c.getString(1).toLowerCase(Locale.ROOT))) {
                    entries.add(RecipientEntry.constructFakeEntry(
                            new Rfc822Token(c.getString(0), c.getString(1), null)));
                }
            }
        } finally {
            c.close();
        }
        return entries;
    }

    /** With suggestions on, a typed prefix is looked up in the address history. */
    @Override
    public Filter getFilter() {
        if (!suggestionsEnabled()) {
            return super.getFilter();
        }
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final List<RecipientEntry> entries = TextUtils.isEmpty(constraint)
                        ? new ArrayList<RecipientEntry>()
                        : query(Uri.withAppendedPath(HISTORY_URI, constraint.toString()),
                                MAX_SUGGESTIONS, AddressHistoryColumns.LAST_MODIFIED + " DESC",
                                new HashSet<String>());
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
