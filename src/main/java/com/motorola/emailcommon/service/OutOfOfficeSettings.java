package com.motorola.emailcommon.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * class which holds the out of office settings fetched from the server
 * and that which needed to set the ooo status in the server.
 *
 */
public class OutOfOfficeSettings implements Parcelable {

    /**
     * format of the message.
     */
    public static final String MSG_TEXT_FORMAT = "TEXT";
    public static final String MSG_HTML_FORMAT = "HTML";
    /**
     * The int values are what the format fields hold and what goes into the parcel. The TEXT and
     * HTML strings are a separate textual form.
     */
    public static final int MSG_FORMAT_TEXT = 0;
    public static final int MSG_FORMAT_HTML = 1;

    /**
     * the OOO Status results
     */
    public static final int OOF_STATUS_SUCCESS = 1;
    public static final int OOF_STATUS_PROTOCOL_ERROR = 2;
    public static final int OOF_STATUS_INVALID_PARAM = 3;
    public static final int OOF_STATUS_NOT_SUPPORTED = 4;
    public static final int OOF_STATUS_ACCOUNT_NOT_READY = 5;
    public static final int OOF_STATUS_UNKNOWN_ERROR = 6;

    /**
     * Values indicating whether setting are disabled, enabled
     * or in a time based mode.
     */
    public static final String STATE_DISABLED = "0";
    public static final String STATE_GLOBAL = "1";
    public static final String STATE_TIMEBASED = "2";

    /*
     * External Settings
    */
    public static final String SETTING_EXTERNAL_ENABLED = "1";
    public static final String SETTING_EXTERNAL_DISABLED = "0";
    public static final String SETTING_EXTERNAL_ANYONE_ENABLED = "1";
    public static final String SETTING_EXTERNAL_ANYONE_DISABLED = "0";

    public static final String SETTING_OOF_ENABLED = "1";
    public static final String SETTING_OOF_DISABLED = "0";


    /**
     * boolean indicating whether the ooo is set up for internal only.
     */
    private boolean mIsInternalOnly;

    /**
     * message format of the internal message
     */
    private int mInternalMsgFormat;

    /**
     * message format of the external message
     */
    private int mExternalMsgFormat;

    /**
     * the OOO internal message
     */
    private String mMessageInternal;

    /**
     * the OOO external message
     */
    private String mMessageExternal;

    /**
     * Out Of Office enabled/disabled
     */
    private boolean mIsEnabled;

    /**
     * Whether the out of office scheduling is time based
     */
    private boolean mIsTimeBased;
    /**
     * Start time of the out of office message
     */
    private long mStartTime;
    /**
     * End time of the out of office message
     */
    private long mEndTime;
    /**
     * account id to which this OOF was related
     */
    private long mAccountId;

    /**
     * External Settings
     */
    private boolean mIsExternalEnabled;
    private boolean mIsExternalAnyone;

    private boolean mIsOOFStatusUpdated;

    /**
     * Android requires this field to be public, static and named CREATOR for the class to be
     * rebuilt from a parcel.
     */
    public static final Parcelable.Creator<OutOfOfficeSettings> CREATOR =
           new Parcelable.Creator<OutOfOfficeSettings>() {
        @Override
        public OutOfOfficeSettings createFromParcel(Parcel in) {
            return new OutOfOfficeSettings(in);
        }

        @Override
        public OutOfOfficeSettings[] newArray(int size) {
            return new OutOfOfficeSettings[size];
        }
    };

    /**
     * Default Constructor initializes the object with the
     * default values.
     */
    public OutOfOfficeSettings() {
        // Leaves the account id at 0 because setDefaultValues does not touch it.
        setDefaultValues();
    }

    /**
     * Constructor reads the settings from the
     * parcel.
     */
    private OutOfOfficeSettings(Parcel in) {
        // Skips setDefaultValues. Every field, including the account id, comes from the parcel.
        readFromParcel(in);
    }

    /**
     * Constructor initializes the object with the default values
     * for the given account
     */
    public OutOfOfficeSettings(final long accountId) {
        // setDefaultValues never resets mAccountId, so this value survives the call that follows.
        mAccountId = accountId;
        setDefaultValues();
    }

    /**
     * sets the Default setting value of the Object
     */
    private void setDefaultValues() {
        mInternalMsgFormat = OutOfOfficeSettings.MSG_FORMAT_TEXT;
        mExternalMsgFormat = OutOfOfficeSettings.MSG_FORMAT_TEXT;

        mIsInternalOnly = false;

        mMessageInternal = "";
        mMessageExternal = "";

        mIsEnabled = false;
        mIsTimeBased = false;

        mIsExternalEnabled = false;
        mIsExternalAnyone = false;

        // The start defaults to the moment of construction. 86400000 ms is 24 × 60 × 60 × 1000.
        // Nothing here checks that an end time set later falls after the start.
        mStartTime = new Date().getTime();
        //by default set the end time to
        // 24hours after the start time
        mEndTime = mStartTime + DateUtils.DAY_IN_MILLIS;
        // A new object always starts as not yet pushed to the server.
        mIsOOFStatusUpdated = false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel field for field. Parcel stores values with no
        // names, so adding, removing or reordering a field on one side only shifts every later
        // read.
        dest.writeLong(mAccountId);
        dest.writeInt(mInternalMsgFormat);
        dest.writeInt(mExternalMsgFormat);

        // Booleans go out as one byte, 1 or 0. readFromParcel treats any nonzero byte as true.
        dest.writeByte((byte) (mIsEnabled? 1:0));
        dest.writeByte((byte) (mIsTimeBased? 1:0));

        dest.writeByte((byte) (mIsExternalEnabled? 1:0));
        dest.writeByte((byte) (mIsExternalAnyone? 1:0));

        dest.writeByte((byte) (mIsInternalOnly? 1:0));
        dest.writeByte((byte) (mIsOOFStatusUpdated? 1:0));

        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);

        // A null message is written as null and comes back as null, not as an empty string.
        dest.writeString(mMessageInternal);
        dest.writeString(mMessageExternal);
    }

    /**
     * Must read in exactly the order writeToParcel writes.
     */
    public void readFromParcel(Parcel in) {
        mAccountId = in.readLong();

        mInternalMsgFormat = in.readInt();
        mExternalMsgFormat = in.readInt();

        mIsEnabled = in.readByte() != 0;
        mIsTimeBased = in.readByte() != 0;

        mIsExternalEnabled = in.readByte() != 0;
        mIsExternalAnyone = in.readByte() != 0;

        mIsInternalOnly = in.readByte() != 0;
        mIsOOFStatusUpdated = in.readByte() != 0;

        mStartTime = in.readLong();
        mEndTime = in.readLong();

        // These can be null if null was stored through setMessageInternal or setMessageExternal
        // before parcelling.
        mMessageInternal = in.readString();
        mMessageExternal = in.readString();
    }

    /**
     * @return The account id of this OutOfOffice settings
     */
    public long getAccountId() {
        return mAccountId;
    }

    /**
     * Set the accountId of the OutofOffice setting.
     * @param accountId account Id
     */
    public void setAccountId(final long accountId) {
        mAccountId = accountId;
    }

    /**
     * @return boolean True if ooo is enabled else false.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Set the enabled flag of Out of Office
     * @param toBeEnabled - the new enabled state
     */

    public void setEnabled(final boolean toBeEnabled) {
        mIsEnabled = toBeEnabled;
    }

    /**
     * @return boolean True if the ooo scheduling is time
     * based else false.
     */
    public boolean isTimeBased() {
        return mIsTimeBased;
    }

    /**
     * @param isTimeBased boolean time based if the ooo scheduling is time based
     */
    public void setTimeBased(final boolean isTimeBased) {
        mIsTimeBased = isTimeBased;
    }

    /**
     * @return the start time of the ooo scheduling in UTC
     */
    public long getStartTimeAsLong() {
        return mStartTime;
    }

    /**
     * @return the start time of the ooo scheduling in UTC
     */
    public Date getStartTime() {
        // A new Date is built each call, so changing the returned object does not alter the stored
        // time.
        return new Date(mStartTime);
    }

    /**
     * @param startTime the start time of the ooo scheduling
     */
    public void setStartTime(final long startTime) {
        mStartTime = startTime;
    }

    /**
     * @param startTime the start time of the ooo scheduling
     */
    public void setStartTime(final Date startTime) {
        // A null Date throws NullPointerException. Only the millisecond value is kept, not the
        // Date object.
        mStartTime = startTime.getTime();
    }

    /**
     * @return the end time of the ooo scheduling
     */
    public long getEndTimeAsLong() {
        return mEndTime;
    }

    /**
     * @return the end time of the ooo scheduling
     */
    public Date getEndTime() {
        return new Date(mEndTime);
    }

    /**
     * @param endTime the end time of the ooo scheduling to set
     */
    public void setEndTime(final long endTime) {
        mEndTime = endTime;
    }

    /**
     * @param endTime the end time of the ooo scheduling to set
     */
    public void setEndTime(final Date endTime) {
        mEndTime = endTime.getTime();
    }

    /**
     * @return the internal message of OutOfOffice
     */
    public synchronized String getMessageInternal() {
        return mMessageInternal;
    }

    /**
     * @return the external message of Out of Office
     */
    public synchronized String getMessageExternal() {
        return mMessageExternal;
    }

    /*
     * External ooo group of settings
    */

    /**
     * @return boolean True if external ooo is enabled
     * else false.
     */
    public boolean isExternalEnabled() {
        return mIsExternalEnabled;
    }

    /**
     * sets the external ooo enable status.
     * @param toBeEnabled enable external ooo
     */
    public void setExternalEnabled(final boolean toBeEnabled) {
        mIsExternalEnabled = toBeEnabled;
    }

    /**
     * @return true if external ooo response is sent to all.
     */
    public boolean isExternalAnyone() {
        return mIsExternalAnyone;
    }

    /**
     * @param toBeExternalAnyone set/unset the external anyone
     * setting
     */
    public void setExternalAnyone(final boolean toBeExternalAnyone) {
        mIsExternalAnyone = toBeExternalAnyone;
    }

    /**
     * Returns the type of message format.
     * @param isInternal boolean true if internal message format
     * is required else it returns the external message format.
     * @return Message Format of constants <code>MSG_FORMAT_HTML</code> or <code>
     * MSG_FORMAT_TEXT</code>
     */
    public synchronized int getMessageFormat(
            final boolean isInternal) {
        // Any false argument selects the external format. There is no third choice.
        return  isInternal ? mInternalMsgFormat : mExternalMsgFormat;
    }

    /**
     * isInternalOnly indicates that the ooo is set up for internal only.
     * @return boolean true if ooo is set up only for internal
     */
    public boolean isInternalOnly() {
        return mIsInternalOnly;
    }

    /**
     * @param toBeInternalOnly set the ooo internal only
     */
    public void setInternalOnly(final boolean toBeInternalOnly) {
        mIsInternalOnly = toBeInternalOnly;
    }


    /**
     * sets the internal out of office message.
     *
     * @param message the OOO message
     * @param format format of the message could be done with the
     * constants {@link #MSG_FORMAT_HTML} or {@link #MSG_FORMAT_TEXT}.
     */
    public synchronized void setMessageInternal(
            final String message,
            final int format) {
        // Message and format are assigned under the same lock as the synchronized getters. A
        // locked reader never sees one half of the pair updated without the other.
        mMessageInternal = message;
        mInternalMsgFormat = format;
    }

    /**
     * sets the external out of office message.
     *
     * @param message the OOO message
     * @param format format of the message could be done with the
     * constants {@link #MSG_FORMAT_HTML} or {@link #MSG_FORMAT_TEXT}.
     */
    public synchronized void setMessageExternal(
            final String message,
            final int format) {
        // The format is stored as given. Values other than MSG_FORMAT_TEXT or MSG_FORMAT_HTML are
        // not rejected.
        mMessageExternal = message;
        mExternalMsgFormat = format;
    }

    /**
     * @return if the status of the OOF is updated.
     */
    public boolean getIsOOFStatusUpdated() {
        return mIsOOFStatusUpdated;
    }

    /**
     * Set status to true if OOF is updated on to the server.
     */
    public void setIsOOFStatusUpdated(final boolean isOOFStatusUpdated) {
        mIsOOFStatusUpdated = isOOFStatusUpdated;
    }
}
