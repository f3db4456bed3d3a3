package com.android.mail;

/** What a conversation list shows: a mailbox, and the text it is searched for (or none). */
public class ConversationListContext {
    public final long mailboxId;
    public final String searchQuery;

    public ConversationListContext(long mailboxId, String searchQuery) {
        this.mailboxId = mailboxId;
        this.searchQuery = searchQuery;
    }

    /** This app's searches run over the messages held on the device (the provider's search). */
    public boolean isLocalSearch() {
        return true;
    }

    /** The mailbox whose messages the search runs over. */
    public long getActualSearchMailboxId() {
        return mailboxId;
    }
}
