/*
 * Holds one recipient entry as plain mutable state: its kind, display name and address,
 * certificate status and counts, a list of certificate strings, a raw mini certificate and a
 * response status. Each field is read and written through its own getter and setter pair, with no
 * checks.
 */
package com.motorola.exchange.adapter;

import java.util.ArrayList;
import java.util.List;

public class Recipient {
    /**
     * Values meant for mType, but setType accepts any int, so nothing limits the field to these
     * two.
     */
    public static final int TYPE_GAL = 1;
    public static final int TYPE_CONTACT = 2;

    /**
     * Values meant for mResponseStatus, which is read and written through getStatus and setStatus
     * rather than accessors named after the field.
     */
    public static final int RESPONSE_STATUS_SUCCESS = 1;
    public static final int RESPONSE_STATUS_AMBIGUOUS_WITH_FULL_SUGGESTED_LIST = 2;
    public static final int RESPONSE_STATUS_AMBIGUOUS_WITH_PARTIAL_SUGGESTED_LIST = 3;
    public static final int RESPONSE_STATUS_UNRESOLVED_CONTACT = 4;

    /**
     * Values meant for mCertificateStatus; the numbering jumps from 1 to 7, so the codes are not a
     * contiguous range.
     */
    public static final int CERTIFICATE_STATUS_SUCCESS = 1;
    public static final int CERTIFICATE_STATUS_FAILURE = 7;
    public static final int CERTIFICATE_STATUS_LIMIT_EXCEEDED = 8;

    private int mType;
    private String mDisplayName;
    private String mEmailAddress;

    private int mCertificateStatus;
    private int mCertificateCount;
    private int mCertRecipientCount;
    /**
     * Starts as an empty list so addCertificate works on a new object; setCertificates replaces
     * it, and passing null makes later addCertificate calls throw NullPointerException.
     */
    private List<String> mCertificates = new ArrayList<String>();

    /**
     * The array given to setMiniCertificate is stored and returned by reference, so later changes
     * to that array show through here.
     */
    private byte[] mMiniCertificate;
    private int mResponseStatus;

    public int getType() {
        return mType;
    }
    public void setType(final int type) {
        mType = type;
    }
    public String getDisplayName() {
        return mDisplayName;
    }
    public void setDisplayName(final String displayName) {
        mDisplayName = displayName;
    }
    public String getEmailAddress() {
        return mEmailAddress;
    }
    public void setEmailAddress(final String emailAddress) {
        mEmailAddress = emailAddress;
    }
    public int getCertificateStatus() {
        return mCertificateStatus;
    }
    public void setCertificateStatus(final int certificateStatus) {
        mCertificateStatus = certificateStatus;
    }
    public int getCertificateCount() {
        return mCertificateCount;
    }
    public void setCertificateCount(final int certificateCount) {
        mCertificateCount = certificateCount;
    }
    public int getCertRecipientCount() {
        return mCertRecipientCount;
    }
    public void setCertRecipientCount(final int certRecipientCount) {
        mCertRecipientCount = certRecipientCount;
    }
    /**
     * Returns the live list, so callers that add to or clear it change this object.
     */
    public List<String> getCertificates() {
        return mCertificates;
    }
    public void setCertificates(final List<String> certificates) {
        mCertificates = certificates;
    }
    /**
     * Passes on the list's add result, which for the default ArrayList is always true.
     */
    public boolean addCertificate(final String certificate) {
        return mCertificates.add(certificate);
    }
    public byte[] getMiniCertificate() {
        return mMiniCertificate;
    }
    public void setMiniCertificate(final byte[] miniCertificate) {
        mMiniCertificate = miniCertificate;
    }
    public void setStatus(final int status) {
        mResponseStatus = status;
    }
    public int getStatus() {
        return mResponseStatus;
    }
}
