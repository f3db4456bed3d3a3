/*
 * Extends the base email content provider so that a few URI kinds are handled here and everything
 * else goes to the superclass. Address-history URIs read and delete a local address history table.
 * Message inserts first record the message's addresses into that table, which is then trimmed to
 * its 200 newest rows. Message inserts and updates also store a prefix-stripped copy of the
 * subject. Conversation URIs are fanned out into one per-message UI URI for each message in the
 * conversation. A mailbox-type cache serves the history logic and is cleared whenever accounts are
 * deleted. init() must run from onCreate before any URI is matched.
 */
package com.motorola.email.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.utils.MessageComposeUtils;
import com.motorola.emailcommon.provider.AddressHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MotorolaEmailProvider extends EmailProvider {
    private static final String TAG = "MotoEmailProvider";

    /**
     * Match codes for the URIs this class handles itself. A URI the matcher does not know yields
     * NO_MATCH and reaches the superclass through the default or fall-through paths.
     */
    private static final int ADDRESS_HISTORY_BASE = 0;
    private static final int ADDRESS_HISTORY = ADDRESS_HISTORY_BASE;
    private static final int ADDRESS_HISTORY_WITH_CONSTRAINTS = ADDRESS_HISTORY_BASE + 1;

    private static final int MESSAGE_BASE = 4096;
    private static final int MESSAGE = MESSAGE_BASE;
    private static final int MESSAGE_ID = MESSAGE_BASE + 1;
    private static final int SYNCED_MESSAGE_ID = MESSAGE_BASE + 2;

    /**
     * Matches uiconvmessage/<key>. Path segment 1 is the conversation key that is bound into
     * SELECT_CONV_MESSAGES.
     */
    private static final int UI_CONV_MESSAGE = MESSAGE_BASE + 3;

    /**
     * Both URIs are assigned in init(), so they stay null until onCreate has run.
     */
    public static Uri UI_MESSAGES_URI;

    private static Uri UI_MESSAGE_URI;

    private static final int ACCOUNT_BASE = 8192;
    private static final int ACCOUNT = ACCOUNT_BASE;
    private static final int ACCOUNT_ID = ACCOUNT_BASE + 1;

    /**
     * The string is incomplete as written: callers append "?" and bind the conversation key as its
     * argument.
     */
    private static final String SELECT_CONV_MESSAGES =
            "select _id from Message where motorola_conversationKey=";

    private static final int MAX_NUMBER_OF_ADDRESS_HISTORY = 200;
    /**
     * Picks every history row after the 200 most recently modified ones. In SQLite, LIMIT -1 means
     * no limit, so the OFFSET alone skips the newest 200 and the delete removes everything older.
     * For example, with 205 rows the 5 oldest by last_modified are removed.
     */
    private static final String ALL_ADDRESS_HISTORY_RECORDS_EXCEEDING_MAX_LIMIT =
            "_id IN " +
            "(SELECT _id FROM Motorola_Address_History" +
            " ORDER BY last_modified" +
            " DESC LIMIT -1 OFFSET " + MAX_NUMBER_OF_ADDRESS_HISTORY + ")";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String[] MAILBOX_TYPE_PROJECTION = {
        "type"
    };

    /**
     * Mailbox id to mailbox type, so a message insert does not query the Mailbox table each time.
     * Every access synchronizes on the map itself. The map is emptied after account deletes,
     * because cached ids may then point to removed mailboxes.
     */
    private HashMap<Long, Integer> mMailboxTypeCache = new HashMap<Long, Integer>();

    /**
     * Registers this class's patterns under the shared email authority and builds the UI message
     * and message URIs. The matcher matches nothing until this has run.
     */
    private static void init() {
        synchronized (sURIMatcher) {
            sURIMatcher.addURI(EmailContent.AUTHORITY, "motorola_address_history", ADDRESS_HISTORY);
            sURIMatcher.addURI(EmailContent.AUTHORITY,
                    "motorola_address_history/*",
                    ADDRESS_HISTORY_WITH_CONSTRAINTS);

            sURIMatcher.addURI(EmailContent.AUTHORITY, "message", MESSAGE);
            sURIMatcher.addURI(EmailContent.AUTHORITY, "message/#", MESSAGE_ID);
            sURIMatcher.addURI(EmailContent.AUTHORITY, "syncedMessage/#", SYNCED_MESSAGE_ID);

            sURIMatcher.addURI(EmailContent.AUTHORITY, "account", ACCOUNT);
            sURIMatcher.addURI(EmailContent.AUTHORITY, "account/#", ACCOUNT_ID);
            sURIMatcher.addURI(EmailContent.AUTHORITY, "uiconvmessage/#", UI_CONV_MESSAGE);
        }

        UI_MESSAGE_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/uimessage");

        UI_MESSAGES_URI = Uri.parse("content://" + EmailContent.AUTHORITY + "/message");
    }

    @Override
    public boolean onCreate() {
        // The superclass is created first, then EmailContent is initialized with the context
        // before init() builds patterns from EmailContent.AUTHORITY.
        boolean ret = super.onCreate();
        Context context = getContext();
        EmailContent.init(context);
        init();
        return ret;
    }

    @Override
    public synchronized SQLiteDatabase getDatabase(Context context) {
        // mDatabase is read before the superclass call, so the orphan cleanup below runs only on a
        // call that found no open database.
        boolean dbAlreadyConnected = mDatabase != null;
        SQLiteDatabase db = super.getDatabase(context);
        if (!dbAlreadyConnected) {
            // Clean up address history entries that do not have associated account
            try {
                // Deletes history rows whose account_email_address matches no Account
                // emailAddress. Any SQLException is only logged, so opening the database still
                // succeeds.
                deleteUnlinked(db, "Motorola_Address_History",
                        "account_email_address",
                        "emailAddress",
                        "Account");
            } catch (SQLException e) {
                Log.w(TAG, "This exception can be ignored. This would only happen if early " +
                        "version Email app (without the address history support) was preinstalled " +
                        "and then it was upgraded to a version that has this " + " support.");
            }
        }
        return db;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int count = 0;

        int match = sURIMatcher.match(uri);
        switch (match) {
            case ADDRESS_HISTORY:
                count = db.delete("Motorola_Address_History", selection, selectionArgs);
                break;

            case UI_CONV_MESSAGE:
                // Each message of the conversation is deleted through its own UI message URI. The
                // optional seq parameter is copied onto each of those URIs.
                String seq = uri.getQueryParameter("seq");
                String convKey = uri.getPathSegments().get(1);
                Cursor c = db.rawQuery(SELECT_CONV_MESSAGES + "?", new String[] { convKey });
                Cursor[] mCursors = new Cursor[c.getCount()];
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String messageId = c.getString(0);

                            uri = Uri.withAppendedPath(UI_MESSAGE_URI, messageId);
                            if (seq != null) {
                                uri = uri.buildUpon().appendQueryParameter("seq", seq)
                                        .build();
                            }

                            // Every message except the last gets dont_notify=true, so only the
                            // final per-message delete runs without that flag. A conversation with
                            // no messages deletes nothing.
                            if (!c.isLast()) {
                                uri = uri.buildUpon().appendQueryParameter("dont_notify", "true")
                                        .build();
                            }

                            count += uiDeleteMessage(uri);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                // Collapses the total to 1 if any message delete reported rows, otherwise 0. For
                // example, three deleted messages return 1.
                count = count > 0 ? 1 : 0;
                break;

            case ACCOUNT:
            case ACCOUNT_ID:
                // The superclass deletes the account rows first, so deleteUnlinked can then find
                // history rows whose account address no longer exists.
                count = super.delete(uri, selection, selectionArgs);
                deleteUnlinked(db, "Motorola_Address_History",
                        "account_email_address", "emailAddress",
                        "Account");
                clearMailboxTypeCache();
                break;

            default:
                count = super.delete(uri, selection, selectionArgs);
                break;
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // For message URIs, history is recorded and the stripped subject is set before
        // super.insert writes the values. On SQLException, checkDatabases runs and the exception
        // is rethrown, so no insert happens.
        int match = sURIMatcher.match(uri);
        switch (match) {
            case MESSAGE:
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
                try {
                    // A null original message means a new message, so new drafts are skipped
                    // inside updateAddressHistory.
                    updateAddressHistory(null, values);
                    configureMotorolaSubject(values);
                } catch (SQLException e) {
                    checkDatabases();
                    throw e;
                }
                break;
        }

        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;

        int match = sURIMatcher.match(uri);
        switch (match) {
            case MESSAGE:
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
                try {
                    // Message updates only recompute the stripped subject; address history is left
                    // unchanged. The update then continues to super.update.
                    configureMotorolaSubject(values);
                } catch (SQLException e) {
                    checkDatabases();
                    throw e;
                }
                break;

            // Same fan-out as the conversation delete, but each message gets uiUpdateMessage with
            // the same values. This branch returns 1 or 0 directly and never reaches super.update.
            case UI_CONV_MESSAGE:
                try {
                    SQLiteDatabase db = getDatabase(getContext());

                    String seq = uri.getQueryParameter("seq");
                    String convKey = uri.getPathSegments().get(1);
                    Cursor c = db.rawQuery(SELECT_CONV_MESSAGES + "?", new String[] { convKey });
                    @SuppressWarnings("unused")
                    Cursor[] mCursors = new Cursor[c.getCount()];
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                String messageId = c.getString(0);

                                uri = Uri.withAppendedPath(UI_MESSAGE_URI, messageId);
                                if (seq != null) {
                                    uri = uri.buildUpon().appendQueryParameter("seq", seq)
                                            .build();
                                }
                                if (!c.isLast()) {
                                    uri = uri.buildUpon().appendQueryParameter("dont_notify", "true")
                                            .build();
                                }

                                count += uiUpdateMessage(uri, values);

                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                    return count > 0 ? 1 : 0;
                } catch (SQLException e) {
                    checkDatabases();
                    throw e;
                }
        }

        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        int match = sURIMatcher.match(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        try {
            Cursor c = null;
            switch (match) {
                case ADDRESS_HISTORY: {
                    // The optional limit query parameter becomes the SQL LIMIT clause; when it is
                    // absent, no limit applies.
                    String limit = uri.getQueryParameter("limit");
                    c = getCursor(uri, projection, selection, selectionArgs, sortOrder, context,
                            db, limit);
                    break;
                }
                case ADDRESS_HISTORY_WITH_CONSTRAINTS: {
                    String limit = uri.getQueryParameter("limit");
                    // The last path segment is the search text. It is matched untokenized against
                    // email and name, at the start of the column or after a space. The caller's
                    // own selection and arguments are combined with it by AND.
                    QueryParser qp = new QueryParser(
                            uri.getLastPathSegment(),
                            false,
                            "email",
                            "name");

                    selection = qp.getSelection(selection);
                    selectionArgs = qp.getSelectionArgs(selectionArgs);
                    c = getCursor(uri, projection, selection, selectionArgs, sortOrder, context,
                            db, limit);
                    break;
                }

                case UI_CONV_MESSAGE:
                    String convKey = uri.getPathSegments().get(1);

                    StringBuffer buf = new StringBuffer();
                    // Ordering by timeStamp ascending makes the combined rows run from the oldest
                    // message to the newest.
                    buf.append(SELECT_CONV_MESSAGES + "?").append(" ORDER BY ")
                            .append("timeStamp").append(" ASC");

                    Cursor idCursor = db.rawQuery(buf.toString(), new String[] { convKey });
                    if (idCursor != null) {
                        // An empty result is handed back as is
                        if (!idCursor.moveToFirst()) {
                            // That cursor carries only the _id column, not the requested
                            // projection.
                            return idCursor;
                        }
                        // Built with the caller's projection. Each message is then queried again
                        // through this method with a UI message URI, which is served by the
                        // superclass default branch.
                        MatrixCursor mtrxCursor = new MatrixCursor(projection, idCursor.getCount());

                        ArrayList<Uri> matchingMsgsUris = new ArrayList<Uri>();
                        do {
                            String messageId = idCursor.getString(0);

                            uri = Uri.withAppendedPath(UI_MESSAGE_URI, messageId);
                            // Only the first row of each per-message cursor is copied. A message
                            // whose query returns no row is left out of the result.
                            Cursor tempCursor = query(uri, projection, selection, selectionArgs,
                                    sortOrder);
                            if (tempCursor != null) {
                                if (tempCursor.moveToFirst()) {
                                    MatrixCursor.RowBuilder rb = mtrxCursor.newRow();
                                    for (int col = 0; col < tempCursor.getColumnCount(); col++) {
                                        // Each value is copied with the getter for its storage
                                        // type, so integers, floats, strings, blobs and nulls keep
                                        // their types. Columns are added in the order of
                                        // tempCursor, which is queried with the same projection.
                                        switch (tempCursor.getType(col)) {
                                            case Cursor.FIELD_TYPE_NULL: {
                                                rb.add(null);
                                                break;
                                            }
                                            case Cursor.FIELD_TYPE_INTEGER: {
                                                rb.add(tempCursor.getLong(col));
                                                break;
                                            }
                                            case Cursor.FIELD_TYPE_FLOAT: {
                                                rb.add(tempCursor.getDouble(col));
                                                break;
                                            }
                                            case Cursor.FIELD_TYPE_STRING: {
                                                rb.add(tempCursor.getString(col));
                                                break;
                                            }
                                            case Cursor.FIELD_TYPE_BLOB: {
                                                rb.add(tempCursor.getBlob(col));
                                                break;
                                            }
                                        }
                                    }

                                    // Notification URIs of the copied messages are collected and
                                    // passed to the combined cursor together with the content
                                    // resolver.
                                    if (tempCursor.getNotificationUri() != null) {
                                        matchingMsgsUris.add(tempCursor.getNotificationUri());
                                    }
                                }
                                tempCursor.close();
                            }
                        } while (idCursor.moveToNext());

                        ConversationListCursor cursor = new ConversationListCursor(mtrxCursor);
                        cursor.setNotificationUris(getContext().getContentResolver(),
                                matchingMsgsUris);

                        c = cursor;
                        idCursor.close();
                    }
                    break;

                default: {
                    c = super.query(uri, projection, selection, selectionArgs, sortOrder);
                    break;
                }
            }
            return c;
        } catch (SQLException e) {
            checkDatabases();
            throw e;
        } catch (RuntimeException e) {
            checkDatabases();
            throw e;
        }
    }

    /**
     * When the subject is present, the stripped-subject column gets the result of
     * removePrefixesFromSubject. Otherwise any caller-supplied value for that column is removed,
     * so the column is only ever derived from subject.
     */
    private void configureMotorolaSubject(ContentValues values) {
        if (values.containsKey("subject")) {
            MessageComposeUtils messageComposeUtils = MessageComposeUtils.getInstance(getContext());
            String subject = values.getAsString("subject");
            values.put("motorola_subject",
                    messageComposeUtils.removePrefixesFromSubject(subject));
        } else {
            values.remove("motorola_subject");
        }
    }

    /**
     * update address history table
     * @param originalMessage old Message, or null if not replacing.
     * @param values details for the message to be inserted with this.
     */
    private void updateAddressHistory(EmailContent.Message originalMessage, ContentValues values) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        // defaults taken from the original message, if any
        long accountId = -1;
        long mailboxId = -1;
        String fromList = null;
        String toList = null;
        String ccList = null;
        String bccList = null;

        if (originalMessage != null) {
            accountId = originalMessage.mAccountKey;
            mailboxId = originalMessage.mMailboxKey;
            @SuppressWarnings("unused")
            long timeStamp = originalMessage.mTimeStamp;
            fromList = originalMessage.mFrom;
            toList = originalMessage.mTo;
            ccList = originalMessage.mCc;
            bccList = originalMessage.mBcc;
        }

        // fill defaults from values if supplied
        accountId = getLongFromValues(values,
                "accountKey",
                accountId);
        mailboxId = getLongFromValues(values,
                "mailboxKey",
                mailboxId);
        // This is -1 both for a missing mailbox key and for an id not found in Mailbox. Such
        // messages are skipped below.
        long mailboxType = getMailboxType(mailboxId);

        // The default of 0 means a message without timeStamp never advances an entry's
        // last-modified time.
        long lastModified = getLongFromValues(values, "timeStamp", 0);

        fromList = getStringFromValues(values, "fromList", fromList);
        toList = getStringFromValues(values, "toList", toList);
        ccList = getStringFromValues(values, "ccList", ccList);
        bccList = getStringFromValues(values, "bccList", bccList);

        // Should never have a null or empty address.
        String accountEmailId = getEmailAddressForAccountId(context, accountId);
        // An account id with no row, or an empty address, records nothing and only logs a warning.
        if (accountEmailId != null && !accountEmailId.isEmpty()) {
            // Mailbox types: 3 drafts, 4 outbox, 5 sent.
            // Skip unknown mailboxes, new drafts, and moves into any mailbox but the outbox.
            if (mailboxType == -1) return;

            if (originalMessage == null && mailboxType == Mailbox.TYPE_DRAFTS) return;

            // For a replaced message that moved to a different mailbox, only a move into the
            // outbox is counted.
            if (originalMessage != null &&
                    originalMessage.mMailboxKey != mailboxId &&
                    mailboxType != Mailbox.TYPE_OUTBOX) return;
            // sent and outbox messages are outgoing
            boolean isOutgoingMessage = (mailboxType == Mailbox.TYPE_SENT
                    || mailboxType == Mailbox.TYPE_OUTBOX);

            // gather a list of addresses from the message
            ArrayList<Address> messageAddresses = new ArrayList<Address>();

            // Records how many leading list entries came from To. Indices below it count as
            // sent-to, and later ones (Cc, then Bcc) count as Cc/Bcc. For example, with To of 2
            // addresses and Cc of 1, indices 0 and 1 bump mEmailsSentTo and index 2 bumps
            // mEmailsSentCcBcc.
            int numberOfDestinationAddresses = 0;
            if (isOutgoingMessage) {
                // From these we will try to find and update the corresponding
                // AddressHistoryEntries.
                Collections.addAll(messageAddresses, Address.fromHeader(toList));
                numberOfDestinationAddresses = messageAddresses.size();
                Collections.addAll(messageAddresses, Address.fromHeader(ccList));
                Collections.addAll(messageAddresses, Address.fromHeader(bccList));
            } else {
                // Incoming messages use only the From addresses. They update entries that already
                // exist and never create new ones.
                Collections.addAll(messageAddresses, Address.fromHeader(fromList));
            }

            // go through the message addresses and update the DB.
            int messageAddressCount = messageAddresses.size();
            for (int i = 0; i < messageAddressCount; i++) {
                Address address = messageAddresses.get(i);

                String addressAsString = address.getAddress();
                // The entry is looked up by account address plus contact address. An address
                // listed twice in one message is counted twice.
                AddressHistory currentHistoryEntry =
                        AddressHistory.restoreWithEmailAddress(context, accountEmailId,
                                addressAsString);

                if (currentHistoryEntry == null) {
                    // for outgoing address we ensure we have an entry for the address to update
                    if (!isOutgoingMessage) {
                        // if not sending, address must already exist in provider for updates
                        continue;
                    }

                    // create an entry for this address
                    currentHistoryEntry = new AddressHistory();
                    currentHistoryEntry.mAccountEmailId = accountEmailId;
                    currentHistoryEntry.mEmail = addressAsString;
                }

                // update the appropriate count.
                if (isOutgoingMessage) {
                    if (i < numberOfDestinationAddresses) {
                        currentHistoryEntry.mEmailsSentTo++;
                    } else {
                        currentHistoryEntry.mEmailsSentCcBcc++;
                    }
                } else {
                    currentHistoryEntry.mEmailsReceived++;
                }

                // A display name equal to the address, ignoring case, would overwrite a real name
                // with no gain, so it is skipped.
                String newName = address.getPersonal();
                // ignore a missing name or one that only repeats the address
                if (newName != null &&
                        newName.compareToIgnoreCase(address.getAddress()) != 0) {
                    // update the address record.
                    currentHistoryEntry.mName = newName;
                }

                // Update the timing information
                if (lastModified > currentHistoryEntry.mLastModified) {
                    // Only a newer timestamp is stored, so an older message never moves an entry
                    // back in time.
                    currentHistoryEntry.mLastModified = lastModified;
                }

                // Update the content provider with the changes
                db.replace("Motorola_Address_History", null, currentHistoryEntry.toContentValues());
            }

            // The trim runs once per message, after all of its addresses are written.
            db.delete("Motorola_Address_History", ALL_ADDRESS_HISTORY_RECORDS_EXCEEDING_MAX_LIMIT,
                    null);
        } else {
            Log.w(TAG, "cannot update address History table");
        }
    }

    // Use return value of -1 to indicate invalid
    private int getMailboxType(long mailboxId) {
        // -1 stands for no mailbox. A cache miss queries Mailbox, and only types that are found
        // get cached, so an unknown id is queried again on every call.
        if (mailboxId == -1) {
            return -1;
        }
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        Integer type = Integer.valueOf(-1);
        synchronized (mMailboxTypeCache) {
            type = mMailboxTypeCache.get(mailboxId);
        }
        if (type == null) {
            Cursor c = db.query("Mailbox", MAILBOX_TYPE_PROJECTION,
                    "_id =?",
                    new String[] { Long.toString(mailboxId) },
                    null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    type = c.getInt(0);
                    synchronized (mMailboxTypeCache) {
                        mMailboxTypeCache.put(mailboxId, type);
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return type == null ? -1 : type.intValue();
    }

    private void clearMailboxTypeCache() {
        synchronized (mMailboxTypeCache) {
            mMailboxTypeCache.clear();
        }
    }

    private static long getLongFromValues(
            ContentValues values,
            String column,
            long defaultValue) {
        // Null when the key is absent, and then the default applies.
        Long dataLong = values.getAsLong(column);
        if (dataLong != null) {
            return dataLong.longValue();
        } else {
            return defaultValue;
        }
    }

    private static String getStringFromValues(
            ContentValues values,
            String column,
            String defaultValue) {
        // containsKey is tested rather than null, so a key stored with a null value returns null
        // instead of the default.
        if (values.containsKey(column)) {
            return values.getAsString(column);
        } else {
            return defaultValue;
        }
    }

    private static String getEmailAddressForAccountId(Context context, long accountId) {
        // The numeric id is concatenated into the where clause. An id of -1 matches no account,
        // and the result is null.
        String where = "_id=" + accountId;
        String result = null;
        Cursor accountCursor = null;
        try {
            accountCursor = context.getContentResolver().query(Account.CONTENT_URI, null, where,
                    null, null);
            if (accountCursor != null && accountCursor.moveToFirst()) {
                int colNum = accountCursor.getColumnIndex("emailAddress");
                // Takes emailAddress from the first matching row and stays null when there is
                // none.
                result = accountCursor.getString(colNum);
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
        return result;
    }

    private Cursor getCursor(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, Context context, SQLiteDatabase db,
            String limit) {
        Cursor c = db.query("Motorola_Address_History", projection, selection, selectionArgs,
                null, null, sortOrder, limit);
        // A notification URI is set only when the provider is not temporary.
        if (c != null && (!isTemporary())) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }
}
