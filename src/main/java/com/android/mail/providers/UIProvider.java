package com.android.mail.providers;

/** Settings that travel as enum ordinals in the provider's URI parameters. */
public final class UIProvider {
    private UIProvider() {
    }

    /** The "filter" parameter of a local search: which fields the text is looked for in. */
    public enum SearchFilterSettings {
        FROM, TO, SUBJECT, CC, ALL, DEFAULT
    }

    /** The "order" parameter of a list. */
    public enum ArrangedBySettings {
        DATE_VIEW, FROM_VIEW, UNREAD_VIEW, FLAGGED_VIEW, IMPORTANCE_VIEW, ATTACHMENTS_VIEW
    }

    /** The "view" parameter of a list: single messages or whole conversations. */
    public enum ViewBySettings {
        MESSAGES, CONVERSATIONS
    }
}
