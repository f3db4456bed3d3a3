package com.motorola.emailcommon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.android.emailcommon.R;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.ServiceProxy;
import com.android.emailcommon.utility.IntentUtilities;
import com.android.mail.utils.LogUtils;
import com.motorola.mail.utils.MessageUtils;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The class manages different errors encountered during outbox sync and takes appropriate actions
 * (like show and cancel notifications, retry sync, etc)
 */
public class SyncOutboxErrorManager {

    private static final String TAG = "SyncOutboxErrorManager";

    private static final String PREFERENCES_FILE = "EnableErrorRetryFT";
    private static final String ENABLE_ERROR_RETRY_FT = "enableErrorRetryFT";

    /**
     * 600000 ms is 10 minutes, counted from the first error of a message.
     */
    public static final long SCHEDULE_RETRY_TIME_LIMIT = 600000; // 10 minutes
    /**
     * 7340032 bytes is 7 * 1024 * 1024.
     */
    public static final long SAFETY_ATTACHMENTS_SIZE_LIMIT = 7340032; // 7MB

    // Custom error status codes for retry and permanent error flags
    public static final int ERROR_IOERROR = 100;
    public static final int EAS_CMD_STATUS_RETRY_ERROR = 102; // Can AS send a retry error?
    public static final int SMIME_RESOLVE_RECIPIENT_ERROR = 101;
    public static final int EAS_CMD_STATUS_PERMANENT_ERROR = 103;
    public static final int EAS_CMD_STATUS_ATTACHMENT_EXCEEDED = 104;

    /**
     * These are bit flags that are ORed together per account, and also used as notification ids
     * under the account tag.
     */
    public static final int NOTIFY_RETRY_FAILED = 1;
    public static final int NOTIFY_MESSAGE_NOT_SENT = 2;
    public static final int NOTIFY_ATTACHMENT_SIZE_EXCEEDED = 4;

    private static SyncOutboxErrorManager sInstance = null;

    public static boolean ENABLE_RETRY_FEATURE_TEST = false;

    // Hashmap of errored messages (messageId, errorCode) for each account
    private final HashMap<Long, AccountDetails> mAccountErroredMessageMap;

    public static final String INTENT_ACTION_RETRY_OUTBOX_SYNC = "RETRY_OUTBOX_SYNC";
    public static final String EXTRA_RETRY_ACCOUNT_KEY = "RETRY_ACCOUNT_KEY";

    // Error categories
    private enum ErrorCategory {
        ERROR_PERSISTENT,
        ERROR_ATTEMPT_RETRY,
        ERROR_TRIVIAL,
        ERROR_EXCEED_ATTACHMENT_LIMIT,
    }

    /**
     * Class responsible for maintaining details about the account whose outbox
     * is being sync'd
     */
    private class AccountDetails {
        private HashMap<Long, Integer> mTrackedMessageList;
        // The next time the error is scheduled to be retried
        private long mAccountRetrySyncTimestamp;
        private long mAccountKey;
        private int mDisplayNotification;
        private boolean mIsEas;

        public AccountDetails(long accountKey, boolean isEas) {
            mAccountKey = accountKey;
            mIsEas = isEas;
            mAccountRetrySyncTimestamp = 0;
            mDisplayNotification = 0;
            mTrackedMessageList = new HashMap<Long, Integer>();
        }

        public HashMap<Long, Integer> getTrackedMessageList() {
            return mTrackedMessageList;
        }

        private void scheduleRetryAlarm(Context context, long prevRetryTimestamp) {
            long currentTimeMs = System.currentTimeMillis();

            // Set retry alarm only for a future timestamp and if it hasn't
            // already been set
            if (mAccountRetrySyncTimestamp > currentTimeMs && mAccountRetrySyncTimestamp != prevRetryTimestamp) {

                // Retrieve a reference to the system Alarm Manager
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingRetryIntent = getPendingIntentForRetryAlarm(context, mAccountKey);

                // If there has already been a retry alarm scheduled at a later time,
                // cancel the previous alarm
                if (mAccountRetrySyncTimestamp < prevRetryTimestamp) {
                    am.cancel(pendingRetryIntent);
                    LogUtils.d(TAG, "Cancelling previous alarm set at "
                            + DateFormat.getDateTimeInstance().format(prevRetryTimestamp));
                }
                am.set(AlarmManager.RTC_WAKEUP, mAccountRetrySyncTimestamp, pendingRetryIntent);
                LogUtils.d(TAG, "Scheduling alarm to retry outbox sync at "
                        + DateFormat.getDateTimeInstance().format(mAccountRetrySyncTimestamp));
            } else if (mAccountRetrySyncTimestamp != 0) {
                LogUtils.d(TAG, "Alarm already scheduled at "
                        + DateFormat.getDateTimeInstance().format(mAccountRetrySyncTimestamp));
            }
        }

        /**
         * Process each errored message (account specific) queued and takes
         * appropriate action to handle the error_code based on the category
         * (trivial retry-error, permanent error)
         * 1) Increment retry count if the error is a retry error and we have
         * not exceeded our limit, else mark as permanent error & update db
         * 2) Calculate next retry time and if it's less than 10 minutes from
         * the first error_time then set the timestamp
         */
        public void processErroredMessages(Context context) {
            if (mTrackedMessageList.isEmpty()) {
                return;
            }

            // Flags are rebuilt from scratch on every pass, so flags from the last pass don't show
            // again.
            mDisplayNotification = 0;

            // Clearing past timestamps
            if (mAccountRetrySyncTimestamp < System.currentTimeMillis()) {
                mAccountRetrySyncTimestamp = 0;
            }

            // Store the previous retry timestamp (in case it needs to be reset)
            long resetTimestamp = mAccountRetrySyncTimestamp;

            for (Map.Entry<Long, Integer> messageDetails : mTrackedMessageList.entrySet()) {
                long messageId = messageDetails.getKey();
                int errorCode = messageDetails.getValue();
                ErrorMessage errorMessage;

                if (mIsEas) {
                    errorMessage = new EasErrorMessage(context, mAccountKey, messageId, errorCode);
                } else {
                    errorMessage = new SmtpErrorMessage(mAccountKey, messageId, errorCode);
                }

                errorMessage.handleError(context);

                long retryTimestamp = errorMessage.getRetryTimestamp();
                // While scheduling the alarm, choose the earliest timestamp in case there are
                // multiple timestamps set to retry sync
                if (retryTimestamp > 0) {
                    // A value of 0 means no retry time has been chosen yet. Otherwise the earliest
                    // time wins, so one alarm covers every message of the account.
                    if (mAccountRetrySyncTimestamp == 0 || retryTimestamp < mAccountRetrySyncTimestamp) {
                        mAccountRetrySyncTimestamp = retryTimestamp;
                    }
                }

                // Display the required notifications during outbox sync (aggregate flags of all messages)
                mDisplayNotification |= errorMessage.getNotifyFlag();
            }

            scheduleRetryAlarm(context, resetTimestamp);

            // Display the notifications after handling the error messages
            showNotification(context, NOTIFY_RETRY_FAILED);
            showNotification(context, NOTIFY_MESSAGE_NOT_SENT);
            showNotification(context, NOTIFY_ATTACHMENT_SIZE_EXCEEDED);
            // Tracked messages are dropped after one pass. A message that fails again must be
            // tracked again to be handled again.
            mTrackedMessageList.clear();
        }

        private int getMailboxMessageCount(Context c, long mailboxId) {
            Cursor cursor = c.getContentResolver().query(
                    ContentUris.withAppendedId(Mailbox.MESSAGE_COUNT_URI, mailboxId), null,
                    null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                } else {
                    return 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void showNotification(Context context, int notificationType) {
            // Show notifications only for the types that are set
            if ((mDisplayNotification & notificationType) != notificationType) {
                return;
            }

            // Reset the flag once the notification is about to be shown
            mDisplayNotification &= ~notificationType;

            Notification notification = null;
            long boxId = Mailbox.findMailboxOfType(context, mAccountKey, Mailbox.TYPE_OUTBOX);
            String accountName = Account.restoreAccountWithId(context, mAccountKey).getDisplayName();

            String notificationTitle = null;
            String notificationTicker = null;
            String notificationText = null;

            switch (notificationType) {
                case NOTIFY_ATTACHMENT_SIZE_EXCEEDED:
                    notificationTitle = context.getString(
                            R.string.attachment_exceeded_error_notification_title);

                    notificationTicker = context.getString(
                            R.string.attachment_exceeded_error_notification_ticker);

                    notificationText = context.getString(
                            R.string.attachment_exceeded_error_notification_big_text);
                    break;

                case NOTIFY_MESSAGE_NOT_SENT:
                    int messageCount = getMailboxMessageCount(context, boxId);

                    // No "not sent" notification is shown when the outbox holds no messages.
                    if (messageCount <= 0) {
                        return;
                    }

                    // Set the notification title based on the number of undelivered messages
                    if (messageCount == 1) {
                        notificationTitle = context.getString(
                                R.string.message_not_sent_notification_title_single,
                                Integer.valueOf(messageCount));
                    } else {
                        notificationTitle = context.getString(
                                R.string.message_not_sent_notification_title_multiple,
                                Integer.valueOf(messageCount));
                    }

                    // For message not sent notification - the ticker doubles as the big text
                    if (accountName != null) {

                        notificationTicker = context.getString(
                                R.string.message_not_sent_notification_ticker,
                                accountName);

                        notificationText = notificationTicker;
                    } else {
                        // Without an account name the ticker stays null and no big-text style is
                        // added.
                        notificationText = null;
                    }
                    break;

                case NOTIFY_RETRY_FAILED:
                    notificationTitle = context.getString(
                            R.string.retry_error_notification_title);
                    notificationTicker = context.getString(
                            R.string.retry_error_notification_ticker);
                    notificationText = context.getString(
                            R.string.retry_error_notification_big_text);
                    break;
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(notificationTitle)
                    .setContentText(accountName)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                            createOutboxIntent(boxId), PendingIntent.FLAG_ONE_SHOT |
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(notificationTicker)
                    .setOngoing(false)
                    .setAutoCancel(true);

            if (notificationText != null) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationText));
            }

            notification = builder.build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // There is one tag per account, and the notification type doubles as the id.
            // clearAllNotification builds the same tag and ids and must be kept in step with this.
            final String tag = "account_" + mAccountKey;

            // Cancel and re-add after we have updated the details
            notificationManager.cancel(tag, notificationType);
            notificationManager.notify(tag, notificationType, notification);
        }

        private Intent createOutboxIntent(long outboxId) {
            Uri.Builder uriBuilder = IntentUtilities.createActivityIntentUrlBuilder(
                    "/view/mailbox");
            IntentUtilities.setMailboxId(uriBuilder, outboxId);

            Intent outboxIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
            outboxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return outboxIntent;
        }
    }

    /**
     * Abstract class to track error messages. (Eas and Smtp message are
     * messages handled differently)
     */
    private abstract class ErrorMessage {
        protected long mMessageId;
        protected int mErrorCode;
        protected long mAccountKey;
        protected int mNotifyFlag;
        // Latest timestamp scheduled to retry sync of outbox
        private long mScheduledRetryTimestamp;
        ErrorCategory mErrorCategory;

        public ErrorMessage(long accountKey, long messageId, int errorCode) {
            mAccountKey = accountKey;
            mMessageId = messageId;
            mNotifyFlag = 0;
            mScheduledRetryTimestamp = 0;
            mErrorCategory = ErrorCategory.ERROR_TRIVIAL;
            mErrorCode = errorCode;
        }

        public int getNotifyFlag() {
            return mNotifyFlag;
        }

        public void setNotifyFlag(int flags) {
            mNotifyFlag |= flags;
        }

        public long getRetryTimestamp() {
            return mScheduledRetryTimestamp;
        }

        public void setRetryTimestamp(long retryTimestamp) {
            mScheduledRetryTimestamp = retryTimestamp;
        }

        /**
         * Maps an error code to its error category
         */
        public abstract ErrorCategory classifyError(int errorCode);

        /**
         * This is reached only for ERROR_PERSISTENT or ERROR_EXCEED_ATTACHMENT_LIMIT. The message
         * is saved in both cases.
         */
        public void handlePermanentError(Context context) {

            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, mMessageId);

            switch (mErrorCategory) {
                case ERROR_PERSISTENT:
                    // Mark the message for non-retryable error
                    message.mMotorolaFlags |= MessageUtils.MOTOROLA_FLAG_SEND_ERROR;
                    setNotifyFlag(NOTIFY_MESSAGE_NOT_SENT);
                    break;

                case ERROR_EXCEED_ATTACHMENT_LIMIT:
                    // Mark the message for exceeding attachments size limit
                    message.mMotorolaFlags |= MessageUtils.MOTOROLA_FLAG_SEND_SIZE_EXCEEDED;
                    setNotifyFlag(NOTIFY_ATTACHMENT_SIZE_EXCEEDED);
                    break;
            }

            // Update database
            message.save(context);
        }

        public void handleRetryError(Context context) {
            long nowTime = System.currentTimeMillis();

            // Retrieve the message from the database
            EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, mMessageId);

            // Record the timestamp of the first error
            if (message.mRetryErrorTimestamp == 0) {
                message.mRetryErrorTimestamp = nowTime;
            } else if (message.mRetryCount < 3) {
                message.mRetryCount++;
            } else {
                // After reaching the retry attempt limit, mark the message for permanent error
                message.mMotorolaFlags |= MessageUtils.MOTOROLA_FLAG_RETRY_SENDING_FAILED;
                setNotifyFlag(NOTIFY_RETRY_FAILED);

                LogUtils.d(TAG, "Marking the message " + mMessageId + " as permanent error since "
                        + message.mRetryCount + " retry attempts are done.");
            }

            // For messages that haven't reached their maximum retry attempts
            if ((message.mMotorolaFlags & MessageUtils.MOTOROLA_FLAG_RETRY_SENDING_FAILED)
                    != MessageUtils.MOTOROLA_FLAG_RETRY_SENDING_FAILED) {
                // Calculate the next retry timestamp for the message
                // backOffDelay = 1 minute * 2 ^ retryCount
                long backOffDelay = DateUtils.MINUTE_IN_MILLIS * (long) Math.pow(2.0, message.mRetryCount);
                long retry_time = nowTime + backOffDelay;

                // Next timestamp to retry should be less than ten minutes from the first error
                if ((retry_time - message.mRetryErrorTimestamp) < SCHEDULE_RETRY_TIME_LIMIT) {
                    setRetryTimestamp(retry_time);
                } else {
                    // For messages that have been regularly erroring out for the last 10 minutes,
                    // mark them to have exceeded a maximum number of retries
                    message.mMotorolaFlags |= MessageUtils.MOTOROLA_FLAG_RETRY_SENDING_FAILED;
                    setNotifyFlag(NOTIFY_RETRY_FAILED);

                    LogUtils.d(TAG, "Marking the message " + mMessageId + " as permanent error since "
                            + ((retry_time - message.mRetryErrorTimestamp)) + " > "
                            + SCHEDULE_RETRY_TIME_LIMIT);
                }
            }

            // Update database
            message.save(context);
        }

        public void handleError(Context context) {
            // The category is stored on the instance because handlePermanentError switches on it.
            // ERROR_TRIVIAL does nothing: it sets no retry time and no notification flag.
            mErrorCategory = classifyError(mErrorCode);

            switch (mErrorCategory) {
                case ERROR_PERSISTENT:
                    // Both categories are handled as permanent errors
                case ERROR_EXCEED_ATTACHMENT_LIMIT:
                    handlePermanentError(context);
                    break;

                case ERROR_ATTEMPT_RETRY:
                    handleRetryError(context);
                    break;
            }
        }
    }

    /**
     * Classifies Exchange ActiveSync errors
     */
    private class EasErrorMessage extends ErrorMessage {
        private Context mContext;

        public EasErrorMessage(Context context, long accountKey, long messageId, int errorCode) {
            super(accountKey, messageId, errorCode);
            mContext = context;
        }

        @Override
        public ErrorCategory classifyError(int errorCode) {
            // This local shadows the field. handleError stores the returned value into the field.
            ErrorCategory mErrorCategory;

            // The literals 100 to 104 here repeat the custom status constants by value, so
            // changing a constant does not change how Exchange errors are classified.
            switch (errorCode) {
                // Permanent errors
                case 101:
                case 103:
                case 400:
                case 401:
                case 402:
                case 403:
                case 405:
                case 406:
                case 407:
                case 409:
                case 410:
                case 411:
                case 412:
                case 413:
                case 414:
                case 415:
                case 416:
                case 417:
                case 420:
                case 422:
                case 423:
                case 500:
                case 501:
                case 502:
                case 505:
                case 507:
                    mErrorCategory = ErrorCategory.ERROR_PERSISTENT;
                    break;

                // These errors may be caused by large attachments; otherwise they are retried
                case 100:
                case 404:
                    // Sums the sizes of all attachments of the message. With no attachments the
                    // total stays 0 and the error is retried.
                    long size = 0;
                     if (mContext != null) {
                         EmailContent.Attachment[] attachments =
                                 EmailContent.Attachment.restoreAttachmentsWithMessageId(
                                 mContext, mMessageId);

                         if (attachments != null && attachments.length > 0) {
                             for (EmailContent.Attachment attachment : attachments) {
                                 size += attachment.mSize;
                             }
                         }

                         // If the files exceeded 7 MB, then mark exceeding attachment limit error
                         if (size > SAFETY_ATTACHMENTS_SIZE_LIMIT) {
                             mErrorCategory = ErrorCategory.ERROR_EXCEED_ATTACHMENT_LIMIT;
                             // This break leaves the whole switch, so only oversized messages skip
                             // the retry category below.
                             break;
                         }
                     }
                // Cases 100 and 404 fall through to here unless the attachment total is over the
                // limit. That includes a null mContext, so those codes are retried rather than
                // treated as an attachment problem.
                case 102:
                case 419:
                case 408:
                case 424:
                case 503:
                case 504:
                    mErrorCategory = ErrorCategory.ERROR_ATTEMPT_RETRY;
                    break;

                case 104:
                    mErrorCategory = ErrorCategory.ERROR_EXCEED_ATTACHMENT_LIMIT;
                    break;

                default:
                    mErrorCategory = ErrorCategory.ERROR_TRIVIAL;
                    break;
            }

            return mErrorCategory;
        }
    }

    /**
     * Classifies Smtp errors
     */
    private class SmtpErrorMessage extends ErrorMessage {
        public SmtpErrorMessage(long accountKey, long messageId, int errorCode) {
            super(accountKey, messageId, errorCode);
        }

        @Override
        public ErrorCategory classifyError(int errorCode) {
            switch (errorCode) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 550:
                case 551:
                case 553:
                case 554:
                    mErrorCategory = ErrorCategory.ERROR_PERSISTENT;
                    break;

                case 552:
                    // Mark the message for exceeding attachments size limit
                    mErrorCategory = ErrorCategory.ERROR_EXCEED_ATTACHMENT_LIMIT;
                    break;

                case 421:
                case 450:
                case 451:
                case 452:
                case ERROR_IOERROR:
                    mErrorCategory = ErrorCategory.ERROR_ATTEMPT_RETRY;
                    break;

                default:
                    mErrorCategory = ErrorCategory.ERROR_TRIVIAL;
                    break;
            }

            return mErrorCategory;
        }
    }

    private SyncOutboxErrorManager() {
        mAccountErroredMessageMap = new HashMap<Long, AccountDetails>();
    }

    public static synchronized SyncOutboxErrorManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyncOutboxErrorManager();
        }
        return sInstance;
    }

    /**
     * Store the error_code and message_id for the messages that was sent with a
     * particular error_code
     */
    public void trackErroredMessage(long accountKey, boolean isEas, long messageId, int errorCode) {

        // Tracking and processing both lock on this map, so a message cannot be added while an
        // account's list is being processed and cleared.
        synchronized (mAccountErroredMessageMap) {

            AccountDetails accountDetails;

            // isEas counts only when an account is first seen. Later calls reuse the stored
            // AccountDetails as they are.
            if (!mAccountErroredMessageMap.containsKey(accountKey)) {
                accountDetails = new AccountDetails(accountKey, isEas);
                mAccountErroredMessageMap.put(accountKey, accountDetails);
            } else {
                accountDetails = mAccountErroredMessageMap.get(accountKey);
            }

            // A message tracked twice before processing keeps only its latest error code.
            accountDetails.getTrackedMessageList().put(messageId, errorCode);
            LogUtils.d(TAG, "Adding message=" + messageId + " error=" + errorCode +
                    " account=" + accountKey + " to errored message map");
        }
    }

    public void trackErroredSmtpMessage(long accountId, long messageId, MessagingException me) {
        int errCode, cause;
        errCode = -1;
        cause = me.getExceptionType();

        // Exception types other than the two handled here leave errCode at -1, so the message is
        // not tracked.
        switch (cause) {

            // I/O error
            case MessagingException.IOERROR:
                errCode = ERROR_IOERROR;
                break;

            case MessagingException.UNSPECIFIED_EXCEPTION:

                // The exception message may start with a three digit SMTP reply code,
                // which is then tracked as the error code
                String msg = me.getMessage();

                // The first three characters are taken as the reply code, e.g. "550 mailbox
                // unavailable" gives 550. A message starting "4.7.0" fails to parse and is logged
                // instead of tracked.
                if ((msg != null) && (msg.length() >= 3)) {
                    // Check if the message contains a valid three digit error code at the start
                    char ch = msg.charAt(0);

                    if (ch == '4' || ch == '5') {
                        String errCodeStr = msg.substring(0, 3);
                        try {
                            errCode = Integer.parseInt(errCodeStr);
                        } catch (NumberFormatException e) {
                            LogUtils.w(TAG,
                                    "Invalid errorCode = " + errCodeStr
                                            + " for messageId = "
                                            + messageId
                                            + ". Unable to track message.");
                        }
                    }
                }
                break;
        }

        // Add these messages to the map
        if (errCode != -1) {
            trackErroredMessage(accountId, false, messageId, errCode);
        }
    }

    /**
     * Process all the messages (account specific) queued and takes appropriate
     * action to handle the error_code based on the category
     * (trivial retry-error, permanent error)
     */
    public void processOutboxSyncError(Context context, long accountKey) {

        synchronized (mAccountErroredMessageMap) {
            // Accounts with nothing tracked yet are skipped. An empty list returns at once in
            // processErroredMessages.
            if (mAccountErroredMessageMap.containsKey(accountKey)) {
                AccountDetails accountDetails = mAccountErroredMessageMap.get(accountKey);
                accountDetails.processErroredMessages(context);
            }
        }
    }

    /**
     * Cancels every notification type showNotification can post for the account, using the same
     * tag.
     */
    public static void clearAllNotification(Context context, long accountId) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String tag = "account_" + accountId;
        nm.cancel(tag, NOTIFY_RETRY_FAILED);
        nm.cancel(tag, NOTIFY_MESSAGE_NOT_SENT);
        nm.cancel(tag, NOTIFY_ATTACHMENT_SIZE_EXCEEDED);
    }

    /**
     * Returns a service pending intent that retries the outbox sync of the account
     */
    public static PendingIntent getPendingIntentForRetryAlarm(Context context, long accountId) {
        Intent remindIntent = ServiceProxy.getIntentForEmailPackage(context,
                INTENT_ACTION_RETRY_OUTBOX_SYNC);
        remindIntent.putExtra(EXTRA_RETRY_ACCOUNT_KEY, accountId);
        // Using the account id as request code gives each account its own PendingIntent.
        // Cancelling the alarm relies on rebuilding the same one here.
        return PendingIntent.getService(context, (int) accountId, remindIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns -1 unless the subject starts with a three-digit code beginning with 4 or 5. For
     * example, "452 Too many recipients" gives 452.
     */
    public static int getErrorFromSubject(Context context, long messageId) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context, messageId);
        String subject = message.mSubject;
        int errCode = -1;

        if ((subject != null) && (subject.length() >= 3)) {
            // Check if the message contains a valid three digit error code at the start
            char ch = subject.charAt(0);

            if (ch == '4' || ch == '5') {
                String errCodeStr = subject.substring(0, 3);
                try {
                    errCode = Integer.parseInt(errCodeStr);
                } catch (NumberFormatException e) {
                    LogUtils.w(TAG,
                            "Invalid errorCode = " + errCodeStr
                                    + " unable to get errorCode from subject");
                }
            }
        }

        return errCode;
    }

    /**
     * Read the test feature flag from the preferences.
     * @return true if the error retry test feature is enabled, else false.
     */
    public static boolean isErrorRetryTestEnabled(Context context) {
        // When the flag has never been written, the test feature is disabled.
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).getBoolean(
                ENABLE_ERROR_RETRY_FT, false);
    }
}
