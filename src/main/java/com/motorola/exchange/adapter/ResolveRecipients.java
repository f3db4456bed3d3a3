/*
 * Collects the outcome of one recipient-resolution response: an overall status, a reply-to
 * address, a recipient count and the Recipient objects added one by one.
 */
package com.motorola.exchange.adapter;

import java.util.ArrayList;
import java.util.List;

public class ResolveRecipients {
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_RANGE_EXCEEDS = 5;
    public static final int STATUS_SERVER_ERROR = 6;

    private int mStatus;
    private String mResponseToAddress;
    private int mRecipientCount;
    /**
     * Starts empty and only grows through addRecipient; mRecipientCount is set separately and is
     * never checked against this list's size.
     */
    private List<Recipient> mRecipients = new ArrayList<Recipient>();

    public int getStatus() {
        return mStatus;
    }
    public void setStatus(final int status) {
        this.mStatus = status;
    }
    public String getResponseToAddress() {
        return mResponseToAddress;
    }
    public void setResponseToAddress(final String responseToAddress) {
        this.mResponseToAddress = responseToAddress;
    }
    public int getRecipientCount() {
        return mRecipientCount;
    }
    public void setRecipientCount(final int recipientCount) {
        this.mRecipientCount = recipientCount;
    }
    /**
     * Returns the live list, so callers see and can change its contents.
     */
    public List<Recipient> getRecipients() {
        return mRecipients;
    }
    public boolean addRecipient(final Recipient recipient) {
        return mRecipients.add(recipient);
    }
}
