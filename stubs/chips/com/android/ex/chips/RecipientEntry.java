/*
 * Stand-in for the recipient-chips library (package com.android.ex.chips), which no registry
 * serves: written here from what the app's recipient field calls. One recipient: a contact's
 * address found through the adapter, or an address typed by the user that matches no contact.
 */
package com.android.ex.chips;

import android.text.TextUtils;
import android.text.util.Rfc822Token;

public class RecipientEntry {
    private final String mDisplayName;
    private final String mDestination;
    private final long mContactId;

    RecipientEntry(BaseRecipientAdapter.TemporaryEntry entry) {
        this(entry.displayName, entry.destination, entry.contactId);
    }

    private RecipientEntry(String displayName, String destination, long contactId) {
        mDisplayName = displayName;
        mDestination = destination;
        mContactId = contactId;
    }

    /** An entry for a typed address that no contact holds. */
    public static RecipientEntry constructFakeEntry(Rfc822Token token) {
        return new RecipientEntry(token.getName(), token.getAddress(), -1);
    }

    /** The name shown on the chip: the contact's name, else the address. */
    public String getDisplayName() {
        return TextUtils.isEmpty(mDisplayName) ? mDestination : mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    /** -1 for an address that matches no contact. */
    public long getContactId() {
        return mContactId;
    }

    /** The entry as an RFC 822 address: the text that stands under its chip. */
    public String toAddressString() {
        return new Rfc822Token(mDisplayName, mDestination, null).toString();
    }
}
