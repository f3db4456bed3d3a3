package com.android.emailcommon.utility;

import android.content.Intent;
import android.net.Uri;

/** Builds the URIs of the intents that open the app's own screens. */
public class IntentUtilities {
    private static final String ACTIVITY_INTENT_SCHEME = "content";
    private static final String ACTIVITY_INTENT_HOST = "ui.email.android.com";
    private static final String MAILBOX_ID = "MAILBOX_ID";

    public static Uri.Builder createActivityIntentUrlBuilder(String path) {
        return new Uri.Builder().scheme(ACTIVITY_INTENT_SCHEME)
                .authority(ACTIVITY_INTENT_HOST).path(path);
    }

    public static void setMailboxId(Uri.Builder b, long mailboxId) {
        if (mailboxId != -1) {
            b.appendQueryParameter(MAILBOX_ID, Long.toString(mailboxId));
        }
    }

    /** The mailbox named by an intent's URI, or -1. */
    public static long getMailboxIdFromIntent(Intent intent) {
        Uri uri = intent.getData();
        String id = uri == null ? null : uri.getQueryParameter(MAILBOX_ID);
        return id == null ? -1 : Long.parseLong(id);
    }
}
