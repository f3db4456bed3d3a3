/*
 * Maps a row of the Account table to fields and back for EmailProvider. The getOrCreate methods
 * load the receive and send server settings lazily through their keys. save writes those rows and
 * the policy first, so the account row stores their new ids. The delete policy is packed into two
 * bits of mFlags. Transient fields never reach the row or a Parcel, because both go through
 * toContentValues.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** An email account, with its receive and send server settings and its policy. */
public final class Account extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Account";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");
    /**
     * Null asks the provider for every column of the row.
     */
    public static final String[] CONTENT_PROJECTION = null;
    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;
    /**
     * Bits 2 and 3 (0xC) hold the delete policy, a value from 0 to 3.
     */
    public static final int FLAGS_DELETE_POLICY_MASK = 4 | 8;
    public static final int FLAGS_DELETE_POLICY_SHIFT = 2;
    /** Set while the device does not meet the account's security policy. */
    public static final int FLAGS_SECURITY_HOLD = 0x20;

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public int mFlags;
    public String mSenderName;
    public String mProtocolVersion;
    public String mSignature;
    public long mPolicyKey;
    public int mMotorolaFlags;
    public String mCertAlias;
    public int mSmimeFlags;
    public int mSignAlgorithm;
    public int mEncryptionAlgorithm;
    /**
     * The -1 default holds only for a new object; restore sets it from the row, or to 0 when the
     * column is missing.
     */
    public int mDownloadSize = -1;
    public int mMaxSendSize;
    public String mComposerPreferences;
    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;
    public transient Policy mPolicy;

    public Account() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Null when no row has this id.
     */
    public static Account restoreAccountWithId(Context context, long id) {
        return restoreContentWithId(context, Account.class, CONTENT_URI, null, id);
    }

    /**
     * Resolves through the message's accountKey; null when the message is gone.
     */
    public static Account getAccountForMessageId(Context context, long messageId) {
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, messageId);
        return msg == null ? null : restoreAccountWithId(context, msg.mAccountKey);
    }

    /** The receiving protocol of the account, or null when it has none. */
    public static String getProtocol(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        return account == null ? null : account.getProtocol(context);
    }

    public String getProtocol(Context context) {
        HostAuth recv = getOrCreateHostAuthRecv(context);
        return recv == null ? null : recv.mProtocol;
    }

    /**
     * Kept in the field once set. A key of 0 gives a new, unsaved HostAuth instead of a query.
     */
    public HostAuth getOrCreateHostAuthRecv(Context context) {
        if (mHostAuthRecv == null) {
            mHostAuthRecv = mHostAuthKeyRecv != 0
                    ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv) : new HostAuth();
        }
        return mHostAuthRecv;
    }

    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (mHostAuthSend == null) {
            mHostAuthSend = mHostAuthKeySend != 0
                    ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend) : new HostAuth();
        }
        return mHostAuthSend;
    }

    /** Saves the server settings and the policy first, so the account row can point at them. */
    @Override
    public Uri save(Context context) {
        // Each related row is saved before super.save, so that its id, which is new on a first
        // save, is among the values this row writes.
        if (mHostAuthRecv != null) {
            mHostAuthRecv.save(context);
            mHostAuthKeyRecv = mHostAuthRecv.mId;
        }
        if (mHostAuthSend != null) {
            mHostAuthSend.save(context);
            mHostAuthKeySend = mHostAuthSend.mId;
        }
        if (mPolicy != null) {
            mPolicy.save(context);
            mPolicyKey = mPolicy.mId;
        }
        return super.save(context);
    }

    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String name) { mDisplayName = name; }
    public String getEmailAddress() { return mEmailAddress; }
    public void setEmailAddress(String address) { mEmailAddress = address; }
    public String getSenderName() { return mSenderName; }
    public void setSenderName(String name) { mSenderName = name; }
    public int getFlags() { return mFlags; }
    public void setFlags(int flags) { mFlags = flags; }
    public String getSignature() { return mSignature; }
    public void setSignature(String signature) { mSignature = signature; }
    public void setSyncInterval(int minutes) { mSyncInterval = minutes; }
    public void setSyncLookback(int value) { mSyncLookback = value; }

    /**
     * Example: mFlags 0x2C masks to 0x8, and shifting right by 2 gives policy 2.
     */
    public int getDeletePolicy() {
        return (mFlags & FLAGS_DELETE_POLICY_MASK) >> FLAGS_DELETE_POLICY_SHIFT;
    }

    /**
     * Clears the two bits and sets the new ones; policy 2 gives 0x8. Out-of-range input is cut to
     * two bits, so 5 becomes 1.
     */
    public void setDeletePolicy(int policy) {
        mFlags = (mFlags & ~FLAGS_DELETE_POLICY_MASK)
                | ((policy << FLAGS_DELETE_POLICY_SHIFT) & FLAGS_DELETE_POLICY_MASK);
    }

    /**
     * No _id is put, so an insert gets a new id and an update keeps the row's own. The transient
     * server settings and policy are left out.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("displayName", mDisplayName);
        v.put("emailAddress", mEmailAddress);
        v.put("syncKey", mSyncKey);
        v.put("syncLookback", mSyncLookback);
        v.put("syncInterval", mSyncInterval);
        v.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        v.put("hostAuthKeySend", mHostAuthKeySend);
        v.put("flags", mFlags);
        v.put("senderName", mSenderName);
        v.put("protocolVersion", mProtocolVersion);
        v.put("signature", mSignature);
        v.put("policyKey", mPolicyKey);
        v.put("motorolaFlags", mMotorolaFlags);
        v.put("certAlias", mCertAlias);
        v.put("smimeFlags", mSmimeFlags);
        v.put("signAlgorithm", mSignAlgorithm);
        v.put("encryptionAlgorithm", mEncryptionAlgorithm);
        v.put("downloadSize", mDownloadSize);
        v.put("maxSendSize", mMaxSendSize);
        v.put("composer_preferences", mComposerPreferences);
        return v;
    }

    /**
     * Columns absent from the cursor read as null or 0, so a partial projection loses defaults;
     * mDownloadSize, for one, becomes 0.
     */
    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = lng(c, "_id");
        mDisplayName = str(c, "displayName");
        mEmailAddress = str(c, "emailAddress");
        mSyncKey = str(c, "syncKey");
        mSyncLookback = num(c, "syncLookback");
        mSyncInterval = num(c, "syncInterval");
        mHostAuthKeyRecv = lng(c, "hostAuthKeyRecv");
        mHostAuthKeySend = lng(c, "hostAuthKeySend");
        mFlags = num(c, "flags");
        mSenderName = str(c, "senderName");
        mProtocolVersion = str(c, "protocolVersion");
        mSignature = str(c, "signature");
        mPolicyKey = lng(c, "policyKey");
        mMotorolaFlags = num(c, "motorolaFlags");
        mCertAlias = str(c, "certAlias");
        mSmimeFlags = num(c, "smimeFlags");
        mSignAlgorithm = num(c, "signAlgorithm");
        mEncryptionAlgorithm = num(c, "encryptionAlgorithm");
        mDownloadSize = num(c, "downloadSize");
        mMaxSendSize = num(c, "maxSendSize");
        mComposerPreferences = str(c, "composer_preferences");
    }

    /**
     * Parcels carry the id and the values of toContentValues; readFromParcel rebuilds the object
     * through restore.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return readFromParcel(in, new Account());
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
