/*
 * Holds one security policy row: password rules, screen lock time, wipe and encryption demands,
 * attachment and lookback limits, and bans on device features. toContentValues and restore map
 * each field to a column of the same name, except mRequireManualSyncWhenRoaming, which is stored
 * as requireManualSyncRoaming. The two lists must change together. Booleans are written as
 * booleans and read back as nonzero numbers. NO_POLICY is one shared empty instance, toString
 * prints the id with all stored columns, and CREATOR rebuilds a Policy from a Parcel.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** The security policy that a server gives an account, with the vendor's extra restrictions. */
public final class Policy extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Policy";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");
    /**
     * Re-exports the base projection so callers can query policy ids with Policy.ID_PROJECTION.
     */
    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;
    /** The shared instance that stands for "no policy"; compared by reference. */
    public static final Policy NO_POLICY = new Policy();

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordMaxFails;
    public int mPasswordHistory;
    public int mPasswordExpirationDays;
    public int mPasswordComplexChars;
    public int mMaxScreenLockTime;
    public boolean mRequireRemoteWipe;
    public boolean mRequireEncryption;
    public boolean mRequireManualSyncWhenRoaming;
    public boolean mDontAllowCamera;
    public boolean mDontAllowAttachments;
    public boolean mDontAllowHtml;
    public int mMaxAttachmentSize;
    public int mMaxEmailLookback;
    public boolean mPasswordRecoveryEnabled;
    /**
     * Written and read as plain strings; either may be null.
     */
    public String mProtocolPoliciesEnforced;
    public String mProtocolPoliciesUnsupported;
    public boolean mDontAllowSimpleDevicePassword;
    /**
     * Held as a number rather than a boolean flag; a new Policy starts at 2.
     */
    public int mAllowBluetooth = 2;
    public boolean mDontAllowWiFi;
    public boolean mDontAllowStorageCard;
    public boolean mDontAllowTextMessaging;
    public boolean mDontAllowBrowser;
    public boolean mDontAllowConsumerEmail;
    public boolean mDontAllowInternetSharing;
    public boolean mDontAllowPop3Imap;

    public Policy() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Looks the row up by id through the shared restoreContentWithId.
     */
    public static Policy restorePolicyWithId(Context context, long id) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, null, id);
    }

    @Override
    public ContentValues toContentValues() {
        // Leaves out _id, so an update never changes the row id; toString prints mId separately.
        ContentValues v = new ContentValues();
        v.put("passwordMode", mPasswordMode);
        v.put("passwordMinLength", mPasswordMinLength);
        v.put("passwordMaxFails", mPasswordMaxFails);
        v.put("passwordHistory", mPasswordHistory);
        v.put("passwordExpirationDays", mPasswordExpirationDays);
        v.put("passwordComplexChars", mPasswordComplexChars);
        v.put("maxScreenLockTime", mMaxScreenLockTime);
        v.put("requireRemoteWipe", mRequireRemoteWipe);
        v.put("requireEncryption", mRequireEncryption);
        // The column name differs from the field name; restore must read the same
        // requireManualSyncRoaming key.
        v.put("requireManualSyncRoaming", mRequireManualSyncWhenRoaming);
        v.put("dontAllowCamera", mDontAllowCamera);
        v.put("dontAllowAttachments", mDontAllowAttachments);
        v.put("dontAllowHtml", mDontAllowHtml);
        v.put("maxAttachmentSize", mMaxAttachmentSize);
        v.put("maxEmailLookback", mMaxEmailLookback);
        v.put("passwordRecoveryEnabled", mPasswordRecoveryEnabled);
        v.put("protocolPoliciesEnforced", mProtocolPoliciesEnforced);
        v.put("protocolPoliciesUnsupported", mProtocolPoliciesUnsupported);
        v.put("dontAllowSimpleDevicePassword", mDontAllowSimpleDevicePassword);
        v.put("allowBluetooth", mAllowBluetooth);
        v.put("dontAllowWiFi", mDontAllowWiFi);
        v.put("dontAllowStorageCard", mDontAllowStorageCard);
        v.put("dontAllowTextMessaging", mDontAllowTextMessaging);
        v.put("dontAllowBrowser", mDontAllowBrowser);
        v.put("dontAllowConsumerEmail", mDontAllowConsumerEmail);
        v.put("dontAllowInternetSharing", mDontAllowInternetSharing);
        v.put("dontAllowPop3Imap", mDontAllowPop3Imap);
        return v;
    }

    @Override
    public void restore(Cursor c) {
        // Resets the base URI so the restored object refers to the policy table however it was
        // created.
        mBaseUri = CONTENT_URI;
        mId = lng(c, "_id");
        mPasswordMode = num(c, "passwordMode");
        mPasswordMinLength = num(c, "passwordMinLength");
        mPasswordMaxFails = num(c, "passwordMaxFails");
        mPasswordHistory = num(c, "passwordHistory");
        mPasswordExpirationDays = num(c, "passwordExpirationDays");
        mPasswordComplexChars = num(c, "passwordComplexChars");
        mMaxScreenLockTime = num(c, "maxScreenLockTime");
        // Any nonzero number reads as true, so a stored 2 comes back true and is written out again
        // as true.
        mRequireRemoteWipe = num(c, "requireRemoteWipe") != 0;
        mRequireEncryption = num(c, "requireEncryption") != 0;
        mRequireManualSyncWhenRoaming = num(c, "requireManualSyncRoaming") != 0;
        mDontAllowCamera = num(c, "dontAllowCamera") != 0;
        mDontAllowAttachments = num(c, "dontAllowAttachments") != 0;
        mDontAllowHtml = num(c, "dontAllowHtml") != 0;
        mMaxAttachmentSize = num(c, "maxAttachmentSize");
        mMaxEmailLookback = num(c, "maxEmailLookback");
        mPasswordRecoveryEnabled = num(c, "passwordRecoveryEnabled") != 0;
        mProtocolPoliciesEnforced = str(c, "protocolPoliciesEnforced");
        mProtocolPoliciesUnsupported = str(c, "protocolPoliciesUnsupported");
        mDontAllowSimpleDevicePassword = num(c, "dontAllowSimpleDevicePassword") != 0;
        // Read as a plain number, so the stored value replaces the default of 2 even when it is 0.
        mAllowBluetooth = num(c, "allowBluetooth");
        mDontAllowWiFi = num(c, "dontAllowWiFi") != 0;
        mDontAllowStorageCard = num(c, "dontAllowStorageCard") != 0;
        mDontAllowTextMessaging = num(c, "dontAllowTextMessaging") != 0;
        mDontAllowBrowser = num(c, "dontAllowBrowser") != 0;
        mDontAllowConsumerEmail = num(c, "dontAllowConsumerEmail") != 0;
        mDontAllowInternetSharing = num(c, "dontAllowInternetSharing") != 0;
        mDontAllowPop3Imap = num(c, "dontAllowPop3Imap") != 0;
    }

    @Override
    public String toString() {
        // Built from toContentValues, so any column added there also shows here, after the row id.
        return "[Policy " + mId + " " + toContentValues() + "]";
    }

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            // Fills a new Policy from the parcel through readFromParcel.
            return readFromParcel(in, new Policy());
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
