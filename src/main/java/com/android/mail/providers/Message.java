package com.android.mail.providers;

/** A message as the mail UI sees it (columns of the provider's Message table). */
public class Message {
    /** The smimeFlags column: S/MIME state and send-error bits. */
    public int smimeFlags;
    /** The invalidRecipients column: those whose certificates were not found at sending. */
    public String mInvalidRecipients;
}
