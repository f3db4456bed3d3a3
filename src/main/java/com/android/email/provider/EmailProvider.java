/*
 * Keeps the mail database in SQLite and serves it through content URIs. The UriMatcher gives each
 * table path an even code and its /<id> form the next odd code, so tableOf, notifyChange and the
 * default branches of query, update and delete find the table from code / 2 and add an _id clause
 * when the code is odd; codes from 100 up take their own branches. Changes meant for the server go
 * through updateSyncedMessage and deleteSyncedMessage, which copy the row into Message_Updates or
 * Message_Deletes first. UI changes may record undo operations, which uiUndo replays in one
 * transaction through applyBatch. getDatabase opens the database on first use, and DatabaseHelper
 * creates it with the triggers that keep mailbox counts.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.LogUtils;
import com.motorola.emailcommon.ConfigUtils;
import com.motorola.email.provider.MotoSearchUtils;
import com.motorola.email.provider.MotoSortUtils;
import com.motorola.email.provider.database.MotoDBHelper;

import java.util.ArrayList;

/**
 * The mail database: accounts, server settings, mailboxes, messages with their bodies and
 * attachments, policies, and the conversations that the vendor triggers keep. Besides each table
 * and table/<id>, it serves:
 * <ul>
 * <li>syncedMessage/<id>: an update or delete that the sync adapter must send to the server (the
 * original row is kept in Message_Updates or Message_Deletes first);</li>
 * <li>uimessage/<id>: a change made in the UI ("read" and "starred" name flagRead and
 * flagFavorite); a delete moves the message to the trash, or deletes it there and in drafts.
 * With seq=N the change is recorded for uiundo, each new N starting a new record; with
 * dont_notify=true observers are not told;</li>
 * <li>uimessages/<mailboxId>: the visible messages of a mailbox (a virtual id, account << 32 |
 * type, names an account's unread or starred messages), searched with query/filter and sorted
 * with order/view (MotoSearchUtils, MotoSortUtils);</li>
 * <li>motorola_conversation[/<id>], sorted with order/view; mailboxCount/<id>;</li>
 * <li>uiaccount/<id>: the account as UIProvider.ACCOUNTS_PROJECTION; uifolders/<account id>
 * (its top-level folders), uisubfolders/<mailbox id> (a folder's children) and uifolder/<id>:
 * mailboxes as UIProvider.FOLDERS_PROJECTION.</li>
 * </ul>
 */
public class EmailProvider extends ContentProvider {
    private static final String TAG = "EmailProvider";
    static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * The version comes from MotoDBHelper, whose onUpgrade handles each step between versions.
     */
    public static final int DATABASE_VERSION = MotoDBHelper.MOTO_DATABASE_VERSION;

    /**
     * Each code is twice the table's index in TABLES and PATHS: MESSAGE is 6, TABLES[3], and
     * message/<id> is 7.
     */
    private static final int ACCOUNT = 0;
    private static final int HOSTAUTH = 2;
    private static final int MAILBOX = 4;
    private static final int MESSAGE = 6;
    private static final int BODY = 8;
    private static final int ATTACHMENT = 10;
    private static final int POLICY = 12;
    private static final int UPDATED_MESSAGE = 14;
    private static final int DELETED_MESSAGE = 16;
    private static final int CONVERSATION = 18;
    /**
     * TABLES and PATHS must stay in the same order as each other and as the even codes above.
     */
    private static final String[] TABLES = { "Account", "HostAuth", "Mailbox", "Message", "Body",
            "Attachment", "Policy", "Message_Updates", "Message_Deletes",
            "Motorola_Conversation" };
    private static final String[] PATHS = { "account", "hostauth", "mailbox", "message", "body",
            "attachment", "policy", "updatedMessage", "deletedMessage", "motorola_conversation" };
    /**
     * These codes stay above TABLES.length * 2, which is 20, so tableOf rejects them and only
     * their own branches handle them.
     */
    private static final int SYNCED_MESSAGE_ID = 100;
    private static final int ATTACHMENTS_MESSAGE_ID = 101;
    private static final int UI_MESSAGE = 102;
    private static final int UI_MESSAGES = 103;
    private static final int UI_UNDO = 104;
    private static final int MAILBOX_MESSAGE_COUNT = 105;
    private static final int UI_ACCOUNT = 106;
    private static final int UI_FOLDERS = 107;
    private static final int UI_SUBFOLDERS = 108;
    private static final int UI_FOLDER = 109;
    /** Folder.TYPE_* of each Mailbox.TYPE_*, by its value. */
    private static final int[] FOLDER_TYPES = { Folder.TYPE_INBOX, Folder.TYPE_DEFAULT,
            Folder.TYPE_DEFAULT, Folder.TYPE_DRAFT, Folder.TYPE_OUTBOX, Folder.TYPE_SENT,
            Folder.TYPE_TRASH, Folder.TYPE_SPAM, Folder.TYPE_SEARCH, Folder.TYPE_STARRED,
            Folder.TYPE_UNREAD };

    /**
     * Base of the URIs that undo operations target and that single UI messages are watched under.
     */
    private static final Uri UI_MESSAGE_URI = Uri.parse(EmailContent.CONTENT_URI + "/uimessage");
    /**
     * A message change also moves mailbox counts and conversation lists, so all these paths are
     * notified.
     */
    private static final String[] NOTIFY_ON_MESSAGE_CHANGE = { "message", "uimessage",
            "uimessages", "motorola_conversation", "mailbox" };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // For i = 3 this maps message to 6 and message/# to 7.
        for (int i = 0; i < PATHS.length; i++) {
            sMatcher.addURI(EmailContent.AUTHORITY, PATHS[i], i * 2);
            sMatcher.addURI(EmailContent.AUTHORITY, PATHS[i] + "/#", i * 2 + 1);
        }
        sMatcher.addURI(EmailContent.AUTHORITY, "syncedMessage/#", SYNCED_MESSAGE_ID);
        // Three segments, so it does not clash with attachment/# (code 11).
        sMatcher.addURI(EmailContent.AUTHORITY, "attachment/message/#", ATTACHMENTS_MESSAGE_ID);
        sMatcher.addURI(EmailContent.AUTHORITY, "uimessage/#", UI_MESSAGE);
        sMatcher.addURI(EmailContent.AUTHORITY, "uimessages/#", UI_MESSAGES);
        sMatcher.addURI(EmailContent.AUTHORITY, "uiundo", UI_UNDO);
        sMatcher.addURI(EmailContent.AUTHORITY, "mailboxCount/#", MAILBOX_MESSAGE_COUNT);
        sMatcher.addURI(EmailContent.AUTHORITY, "uiaccount/#", UI_ACCOUNT);
        sMatcher.addURI(EmailContent.AUTHORITY, "uifolders/#", UI_FOLDERS);
        sMatcher.addURI(EmailContent.AUTHORITY, "uisubfolders/#", UI_SUBFOLDERS);
        sMatcher.addURI(EmailContent.AUTHORITY, "uifolder/#", UI_FOLDER);
    }

    static final String ACCOUNT_COLUMNS = "_id integer primary key autoincrement, "
            + "displayName text, emailAddress text, syncKey text, syncLookback integer, "
            + "syncInterval integer, hostAuthKeyRecv integer, hostAuthKeySend integer, "
            + "flags integer, senderName text, ringtoneUri text, protocolVersion text, "
            + "securitySyncKey text, signature text, policyKey integer, pingDuration integer, "
            + "maxAttachmentSize integer";
    static final String HOSTAUTH_COLUMNS = "_id integer primary key autoincrement, "
            + "protocol text, address text, port integer, flags integer, login text, "
            + "password text, domain text, accountKey integer, certAlias text, serverCert blob, "
            + "credentialKey integer";
    static final String MAILBOX_COLUMNS = "_id integer primary key autoincrement, "
            + "displayName text, serverId text, parentServerId text, parentKey integer, "
            + "accountKey integer, type integer, delimiter integer, syncKey text, "
            + "syncLookback integer, syncInterval integer, syncTime integer, "
            + "unreadCount integer not null default 0, flagVisible integer, flags integer, "
            + "visibleLimit integer, syncStatus text, messageCount integer not null default 0, "
            + "lastTouchedTime integer default 0, uiSyncStatus integer default 0, "
            + "uiLastSyncResult integer default 0, totalCount integer, hierarchicalName text, "
            + "lastFullSyncTime integer";
    /** Message, Message_Updates and Message_Deletes share these columns, in this order. */
    static final String MESSAGE_COLUMNS = "displayName text, timeStamp integer, subject text, "
            + "flagRead integer not null default 0, flagLoaded integer, flagFavorite integer, "
            + "flagAttachment integer, flags integer, syncServerId text, "
            + "syncServerTimeStamp integer, clientId integer, messageId text, "
            + "mailboxKey integer, accountKey integer, fromList text, toList text, ccList text, "
            + "bccList text, replyToList text, meetingInfo text, snippet text, "
            + "protocolSearchInfo text, threadTopic text, syncData text, flagSeen integer, "
            + "mainMailboxKey integer";
    static final String BODY_COLUMNS = "_id integer primary key autoincrement, "
            + "messageKey integer, htmlContent text, textContent text, htmlReply text, "
            + "textReply text, sourceMessageKey text, introText text, quotedTextStartPos integer";
    static final String ATTACHMENT_COLUMNS = "_id integer primary key autoincrement, "
            + "fileName text, mimeType text, size integer, contentId text, contentUri text, "
            + "cachedFile text, messageKey integer, location text, encoding text, content text, "
            + "flags integer, content_bytes blob, accountKey integer, uiState integer, "
            + "uiDestination integer, uiDownloadedSize integer";
    static final String POLICY_COLUMNS = "_id integer primary key autoincrement, "
            + "passwordMode integer, passwordMinLength integer, passwordExpirationDays integer, "
            + "passwordHistory integer, passwordComplexChars integer, passwordMaxFails integer, "
            + "maxScreenLockTime integer, requireRemoteWipe integer, requireEncryption integer, "
            + "requireEncryptionExternal integer, requireManualSyncRoaming integer, "
            + "dontAllowCamera integer, dontAllowAttachments integer, dontAllowHtml integer, "
            + "maxAttachmentSize integer, maxTextTruncationSize integer, "
            + "maxHTMLTruncationSize integer, maxEmailLookback integer, "
            + "maxCalendarLookback integer, passwordRecoveryEnabled integer, "
            + "protocolPoliciesEnforced text, protocolPoliciesUnsupported text";

    /**
     * Keep each mailbox's messageCount and unreadCount, and delete what belongs to a deleted row.
     * The vendor triggers take out the messages that are not shown.
     */
    private static final String[] BASE_TRIGGERS = {
        "CREATE TRIGGER message_count_insert AFTER INSERT ON Message BEGIN"
            + " UPDATE Mailbox SET messageCount = messageCount + 1,"
            + " unreadCount = unreadCount + (NEW.flagRead = 0) WHERE _id = NEW.mailboxKey; END",
        "CREATE TRIGGER message_count_delete AFTER DELETE ON Message BEGIN"
            + " UPDATE Mailbox SET messageCount = messageCount - 1,"
            + " unreadCount = unreadCount - (OLD.flagRead = 0) WHERE _id = OLD.mailboxKey;"
            + " DELETE FROM Body WHERE messageKey = OLD._id;"
            + " DELETE FROM Attachment WHERE messageKey = OLD._id; END",
        "CREATE TRIGGER message_count_move AFTER UPDATE OF mailboxKey ON Message"
            + " WHEN OLD.mailboxKey != NEW.mailboxKey BEGIN"
            + " UPDATE Mailbox SET messageCount = messageCount - 1,"
            + " unreadCount = unreadCount - (OLD.flagRead = 0) WHERE _id = OLD.mailboxKey;"
            + " UPDATE Mailbox SET messageCount = messageCount + 1,"
            + " unreadCount = unreadCount + (NEW.flagRead = 0) WHERE _id = NEW.mailboxKey; END",
        "CREATE TRIGGER message_read AFTER UPDATE OF flagRead ON Message"
            + " WHEN OLD.flagRead != NEW.flagRead AND OLD.mailboxKey = NEW.mailboxKey BEGIN"
            + " UPDATE Mailbox SET unreadCount = unreadCount + (NEW.flagRead = 0)"
            + " - (OLD.flagRead = 0) WHERE _id = NEW.mailboxKey; END",
        "CREATE TRIGGER mailbox_delete BEFORE DELETE ON Mailbox BEGIN"
            + " DELETE FROM Message WHERE mailboxKey = OLD._id; END",
        "CREATE TRIGGER account_delete BEFORE DELETE ON Account BEGIN"
            + " DELETE FROM Mailbox WHERE accountKey = OLD._id;"
            + " DELETE FROM HostAuth WHERE _id IN (OLD.hostAuthKeyRecv, OLD.hostAuthKeySend);"
            + " DELETE FROM Policy WHERE _id = OLD.policyKey; END",
    };

    /**
     * Opened by getDatabase and cleared by checkDatabases once closed.
     */
    protected SQLiteDatabase mDatabase;
    /**
     * Undo operations of the last sequence only; guarded by locking on the list itself.
     */
    private final ArrayList<ContentProviderOperation> mUndoOps =
            new ArrayList<ContentProviderOperation>();
    /**
     * The seq of the recorded operations; a different seq clears them.
     */
    private String mLastSequence;

    /** Creates the base tables with the given extra column definitions, and their triggers. */
    static void createBaseTables(SQLiteDatabase db, String accountExtra, String messageExtra,
            String policyExtra) {
        // Each extra is appended right after the column list, so a non-empty extra must begin with
        // a comma.
        db.execSQL("CREATE TABLE Account (" + ACCOUNT_COLUMNS + accountExtra + ")");
        db.execSQL("CREATE TABLE HostAuth (" + HOSTAUTH_COLUMNS + ")");
        db.execSQL("CREATE TABLE Mailbox (" + MAILBOX_COLUMNS + ")");
        // Only Message numbers its rows; Message_Updates and Message_Deletes keep the Message _id,
        // unique so that INSERT OR IGNORE keeps one copy per message.
        db.execSQL("CREATE TABLE Message (_id integer primary key autoincrement, "
                + MESSAGE_COLUMNS + messageExtra + ")");
        // Same columns in the same order as Message, because the copies use SELECT *, which
        // matches columns by position.
        db.execSQL("CREATE TABLE Message_Updates (_id integer unique, " + MESSAGE_COLUMNS
                + messageExtra + ")");
        db.execSQL("CREATE TABLE Message_Deletes (_id integer unique, " + MESSAGE_COLUMNS
                + messageExtra + ")");
        db.execSQL("CREATE TABLE Body (" + BODY_COLUMNS + ")");
        db.execSQL("CREATE TABLE Attachment (" + ATTACHMENT_COLUMNS + ")");
        db.execSQL("CREATE TABLE Policy (" + POLICY_COLUMNS + policyExtra + ")");
        // The keys the count triggers and the cascading deletes search by.
        db.execSQL("CREATE INDEX message_mailboxKey ON Message (mailboxKey)");
        db.execSQL("CREATE INDEX body_messageKey ON Body (messageKey)");
        db.execSQL("CREATE INDEX attachment_messageKey ON Attachment (messageKey)");
        // Triggers come last, since they name the tables above.
        for (String trigger : BASE_TRIGGERS) {
            db.execSQL(trigger);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            // SQLiteOpenHelper compares this version with the stored one to choose onCreate or
            // onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createBaseTables(db, MotoDBHelper.ADD_MOTO_ACCOUNT_COLUMNS_DEFINITIONS,
                    MotoDBHelper.ADD_MOTO_MESSAGE_COLUMNS_DEFINITIONS,
                    MotoDBHelper.ADD_MOTO_POLICY_COLUMNS_DEFINITIONS);
            MotoDBHelper.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MotoDBHelper.onUpgrade(mContext, db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the first getDatabase call opens the database.
        return true;
    }

    /**
     * Synchronized, so concurrent first calls open one database; the context is used only on that
     * first call.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase == null) {
            mDatabase = new DatabaseHelper(context).getWritableDatabase();
        }
        return mDatabase;
    }

    /** Drops a closed database, so that the next call opens it again. */
    protected synchronized void checkDatabases() {
        // After this, the next getDatabase opens a fresh database.
        if (mDatabase != null && !mDatabase.isOpen()) {
            mDatabase = null;
        }
    }

    /** Deletes the rows of table whose column names no row of foreignTable (by foreignColumn). */
    protected int deleteUnlinked(SQLiteDatabase db, String table, String column,
            String foreignColumn, String foreignTable) {
        // The IS NOT NULL matters: in SQL a NULL inside a NOT IN list makes every test unknown,
        // and no row would be deleted. With Body, messageKey, _id and Message this deletes bodies
        // whose message is gone.
        int count = db.delete(table, column + " NOT IN (SELECT " + foreignColumn + " FROM "
                + foreignTable + " WHERE " + foreignColumn + " IS NOT NULL)", null);
        if (count > 0) {
            LogUtils.w(TAG, "Deleted %d orphaned rows from %s", count, table);
        }
        return count;
    }

    /** The UI's URI of a row, e.g. uiaccount/<id>: deleting it deletes the account whole. */
    public static Uri uiUri(String type, long id) {
        // uiUri("uiaccount", 5) gives the content URI followed by /uiaccount/5.
        return Uri.parse(EmailContent.CONTENT_URI + "/" + type + "/" + id);
    }

    /** A virtual mailbox id holds the account id above bit 32 and the mailbox type below. */
    public static boolean isVirtualMailbox(long mailboxId) {
        // 0x100000000 is 2 to the 32; any account id of 1 or more puts a virtual id at or above
        // it, and real mailbox ids are taken to stay below.
        return mailboxId >= 0x100000000L;
    }

    public static int getVirtualMailboxType(long mailboxId) {
        // The low 32 bits hold the mailbox type.
        return (int) (mailboxId & 0xFFFFFFFFL);
    }

    public static long getVirtualMailboxId(long accountId, int type) {
        // Account 3, type 9 gives 3 << 32 plus 9, which is 12884901897.
        return (accountId << 32) + type;
    }

    private static String tableOf(int match, Uri uri) {
        // Rejects NO_MATCH (-1) and every special code, since those are 20 or more.
        if (match < 0 || match >= TABLES.length * 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Match 7 gives TABLES[3], Message.
        return TABLES[match / 2];
    }

    /** The selection narrowed to one row, whose id withIdArgs puts first in the arguments. */
    private static String withId(String selection) {
        // flagRead=0 becomes _id=? AND (flagRead=0); the parentheses keep an OR in the caller's
        // selection from escaping the id.
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        // The id goes first to fill the first ?, the one withId puts in front.
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private void notifyChange(int match) {
        // Drops the odd bit, so 7 becomes 6; message changes notify every message view, other
        // tables their own path, and special codes not matched here notify nothing.
        int table = match / 2 * 2;
        if (table == MESSAGE || match == SYNCED_MESSAGE_ID || match == UI_MESSAGE) {
            notifyMessageChange();
        } else if (match < TABLES.length * 2) {
            notifyUri(Uri.parse(EmailContent.CONTENT_URI + "/" + PATHS[match / 2]));
        }
    }

    private void notifyMessageChange() {
        for (String path : NOTIFY_ON_MESSAGE_CHANGE) {
            notifyUri(Uri.parse(EmailContent.CONTENT_URI + "/" + path));
        }
    }

    private void notifyUri(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = getDatabase(getContext());
        int match = sMatcher.match(uri);
        // Only the default branch and the mailbox messages use the limit.
        String limit = uri.getQueryParameter("limit");
        Cursor c;
        switch (match) {
            case UI_MESSAGE:
                c = db.query("Message", projection, withId(selection),
                        withIdArgs(uri, selectionArgs), null, null, sortOrder);
                // Watched on uimessage/<id>, the URI UI message changes are notified under, rather
                // than the query URI.
                c.setNotificationUri(getContext().getContentResolver(),
                        ContentUris.withAppendedId(UI_MESSAGE_URI, ContentUris.parseId(uri)));
                return c;
            case UI_MESSAGES:
                return queryMailboxMessages(db, uri, projection, selection, selectionArgs,
                        sortOrder, limit);
            case MAILBOX_MESSAGE_COUNT:
                // Reads the count the triggers keep rather than counting messages.
                c = db.rawQuery("SELECT messageCount FROM Mailbox WHERE _id=?",
                        new String[] { uri.getLastPathSegment() });
                break;
            case ATTACHMENTS_MESSAGE_ID:
                c = db.query("Attachment", projection, "messageKey=?",
                        new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;
            case SYNCED_MESSAGE_ID:
                c = db.query("Message", projection, withId(selection),
                        withIdArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case UI_ACCOUNT:
                return uiAccount(ContentUris.parseId(uri));
            case UI_FOLDERS:
                return uiFolders(db, "accountKey=? AND parentKey<=0", uri);
            case UI_SUBFOLDERS:
                return uiFolders(db, "parentKey=?", uri);
            case UI_FOLDER:
                return uiFolders(db, "_id=?", uri);
            default:
                String table = tableOf(match, uri);
                // A conversation query without a sort order gets one from the URI's order and view
                // parameters.
                if (sortOrder == null && match / 2 * 2 == CONVERSATION) {
                    sortOrder = MotoSortUtils.buildMessageOrderByClause(uri);
                }
                // The odd code is the /<id> form, so the row's id is added to the selection.
                if (match % 2 == 1) {
                    selection = withId(selection);
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder,
                        limit);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private Cursor uiAccount(long id) {
        // At most one row; an unknown account id gives an empty cursor.
        final MatrixCursor mc = new MatrixCursor(UIProvider.ACCOUNTS_PROJECTION, 1);
        final Account account = Account.restoreAccountWithId(getContext(), id);
        if (account != null) {
            // Values in ACCOUNTS_PROJECTION order; the eas protocol names the exchange package,
            // any other the email package.
            mc.addRow(new Object[] { id, uiUri("uiaccount", id),
                    "eas".equals(account.getProtocol(getContext())) ? "com.android.exchange"
                            : "com.android.email",
                    account.mEmailAddress, uiUri("uifolders", id),
                    uiUri("uiaccountsettings", id), account.mCertAlias,
                    ConfigUtils.isAddressSuggestionsEnabled() ? 1 : 0 });
        }
        // Watching Account.CONTENT_URI makes any account change refresh this cursor.
        mc.setNotificationUri(getContext().getContentResolver(), Account.CONTENT_URI);
        return mc;
    }

    /** Mailboxes as folders, by type and then name; each has children when flags has bits 1|2. */
    private Cursor uiFolders(SQLiteDatabase db, String where, Uri uri) {
        final MatrixCursor mc = new MatrixCursor(UIProvider.FOLDERS_PROJECTION);
        // Each where has one ?, filled by the last path segment: the account id for uifolders, a
        // mailbox id for the others. parentKey <= 0 marks top-level mailboxes.
        final Cursor c = db.query("Mailbox", new String[] { "_id", "displayName", "flags",
                "type", "unreadCount", "messageCount" }, where,
                new String[] { uri.getLastPathSegment() }, null, null,
                "type, displayName COLLATE NOCASE");
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                // Flag bits 1 or 2 give the folder a children URI; FOLDER_TYPES turns the Mailbox
                // type into a folder type by its value.
                mc.addRow(new Object[] { id, uiUri("uifolder", id), c.getString(1),
                        (c.getInt(2) & 3) != 0 ? uiUri("uisubfolders", id) : null,
                        FOLDER_TYPES[c.getInt(3)], c.getInt(4), c.getInt(5) });
            }
        } finally {
            c.close();
        }
        // Watching Mailbox.CONTENT_URI makes count and name changes refresh the folder list.
        mc.setNotificationUri(getContext().getContentResolver(), Mailbox.CONTENT_URI);
        return mc;
    }

    /** The visible messages of a mailbox, searched and sorted by the URI's parameters. */
    private Cursor queryMailboxMessages(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, String limit) {
        long mailboxId = ContentUris.parseId(uri);
        String where;
        String[] args;
        // 12884901897 gives account 3, type 9. Unread keeps flagRead=0, starred keeps
        // flagFavorite=1, and any other type takes all the account's messages.
        if (isVirtualMailbox(mailboxId)) {
            int type = getVirtualMailboxType(mailboxId);
            where = "accountKey=?" + (type == Mailbox.TYPE_UNREAD ? " AND flagRead=0"
                    : type == Mailbox.TYPE_STARRED ? " AND flagFavorite=1" : "");
            // The unsigned shift takes back the account id from the high bits.
            args = new String[] { Long.toString(mailboxId >>> 32) };
        } else {
            where = "mailboxKey=?";
            args = new String[] { Long.toString(mailboxId) };
        }
        where += " AND motorola_deferredMailboxKey IS NULL AND flagLoaded NOT IN (0, 3)";
        // Search terms come only when MotoSearchUtils finds a local search in the URI; their
        // arguments follow the mailbox's, matching the order of the ? marks.
        if (MotoSearchUtils.isLocalSearch(getContext(), uri, mailboxId)) {
            MotoSearchUtils.QueryParamsHolder holder =
                    MotoSearchUtils.constructQueryParams(getContext(), uri, mailboxId, false);
            if (!TextUtils.isEmpty(holder.mSelection)) {
                where += " AND (" + holder.mSelection + ")";
                args = MotoSearchUtils.mergeArrays(args, holder.mSelectionArgs);
            }
        }
        // The caller's selection comes last, so its arguments are merged last too.
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
            args = MotoSearchUtils.mergeArrays(args, selectionArgs);
        }
        if (sortOrder == null) {
            sortOrder = MotoSortUtils.buildMessageOrderByClause(uri);
        }
        // Newest first when neither the caller nor the URI gives an order.
        Cursor c = db.query("Message", projection, where, args, null, null,
                sortOrder == null ? "timeStamp DESC" : sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDatabase(getContext());
        int match = sMatcher.match(uri);
        // An insert through syncedMessage goes into Message as is; the id in the URI is not used.
        if (match == SYNCED_MESSAGE_ID) {
            match = MESSAGE;
        } else if (match == ATTACHMENTS_MESSAGE_ID) {
            // A copy, so the caller's values are not changed; the message id comes from the URI.
            values = new ContentValues(values);
            values.put("messageKey", ContentUris.parseId(uri));
            match = ATTACHMENT;
        }
        String table = tableOf(match, uri);
        long id = db.insertOrThrow(table, null, values);
        notifyChange(match);
        // The new row's URI uses the table path, even when the insert came through a special URI.
        return ContentUris.withAppendedId(
                Uri.parse(EmailContent.CONTENT_URI + "/" + PATHS[match / 2]), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase(getContext());
        int match = sMatcher.match(uri);
        int count;
        switch (match) {
            case UI_MESSAGE:
                // UI updates notify by themselves, so they return before the count and notify step
                // below.
                return uiUpdateMessage(uri, values);
            case UI_UNDO:
                // Undo ignores the values and selection; it replays the recorded operations.
                return uiUndo();
            case SYNCED_MESSAGE_ID:
                count = updateSyncedMessage(db, ContentUris.parseId(uri), values);
                break;
            default:
                String table = tableOf(match, uri);
                if (match % 2 == 1) {
                    selection = withId(selection);
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                count = db.update(table, values, selection, selectionArgs);
        }
        // Observers hear of a change only when rows changed.
        if (count > 0) {
            notifyChange(match);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabase(getContext());
        int match = sMatcher.match(uri);
        int count;
        switch (match) {
            case UI_MESSAGE:
                return uiDeleteMessage(uri);
            case SYNCED_MESSAGE_ID:
                count = deleteSyncedMessage(db, ContentUris.parseId(uri));
                break;
            // The account/<id> delete reaches the default branch here, and the account_delete
            // trigger then removes mailboxes, then messages, bodies and attachments; that call
            // notifies by itself.
            case UI_ACCOUNT:
                // Through account/<id>, so that what the provider does on that delete happens too.
                return getContext().getContentResolver().delete(ContentUris.withAppendedId(
                        Uri.parse(EmailContent.CONTENT_URI + "/account"), ContentUris.parseId(uri)),
                        null, null);
            default:
                String table = tableOf(match, uri);
                if (match % 2 == 1) {
                    selection = withId(selection);
                    selectionArgs = withIdArgs(uri, selectionArgs);
                }
                count = db.delete(table, selection, selectionArgs);
        }
        if (count > 0) {
            notifyChange(match);
        }
        return count;
    }

    /** Keeps the row as the server knows it in Message_Updates, then changes it. */
    private static int updateSyncedMessage(SQLiteDatabase db, long id, ContentValues values) {
        String[] args = { Long.toString(id) };
        // INSERT OR IGNORE keeps only the first copy: after two edits, Message_Updates still holds
        // the row before the first, which is what the server has. A missing message copies nothing
        // and updates 0 rows.
        db.execSQL("INSERT OR IGNORE INTO Message_Updates SELECT * FROM Message WHERE _id=?",
                args);
        return db.update("Message", values, "_id=?", args);
    }

    /** Keeps the row in Message_Deletes for the server, then deletes it. */
    private static int deleteSyncedMessage(SQLiteDatabase db, long id) {
        String[] args = { Long.toString(id) };
        db.execSQL("INSERT OR IGNORE INTO Message_Deletes SELECT * FROM Message WHERE _id=?",
                args);
        // A pending update is dropped, since the delete replaces it.
        db.delete("Message_Updates", "_id=?", args);
        return db.delete("Message", "_id=?", args);
    }

    /** Adds the undo of a change to the record of sequence seq; a new seq starts a new record. */
    private void recordUndo(Uri uri, long id, ContentValues values) {
        // Without seq no undo is recorded.
        String seq = uri.getQueryParameter("seq");
        if (seq == null) {
            return;
        }
        synchronized (mUndoOps) {
            // Two changes with seq=7 share one record; a later seq=8 clears it and starts over.
            if (!seq.equals(mLastSequence)) {
                mUndoOps.clear();
                mLastSequence = seq;
            }
            // Reads only the columns about to change, before they change, so each undo restores
            // just those.
            Cursor c = getDatabase(getContext()).query("Message",
                    values.keySet().toArray(new String[0]), "_id=?",
                    new String[] { Long.toString(id) }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    ContentValues original = new ContentValues();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Values are read as text; SQLite's column affinity turns numeric text
                        // back into numbers when the undo writes it.
                        original.put(c.getColumnName(i), c.getString(i));
                    }
                    // Targets uimessage/<id>, so the replay goes through uiUpdateMessage and is
                    // recorded for the server too; that URI has no seq, so the replay records no
                    // undo of its own.
                    mUndoOps.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(UI_MESSAGE_URI, id))
                            .withValues(original).build());
                }
            } finally {
                c.close();
            }
        }
    }

    /** Applies the recorded undo of the last sequence, once. */
    private int uiUndo() {
        ArrayList<ContentProviderOperation> ops;
        synchronized (mUndoOps) {
            // Copied and cleared under the lock, so a second uiundo finds nothing, and no lock is
            // held while the batch runs.
            ops = new ArrayList<ContentProviderOperation>(mUndoOps);
            mUndoOps.clear();
        }
        try {
            // Returns the number of operations applied, not the number of rows changed.
            return applyBatch(ops).length;
        } catch (OperationApplicationException e) {
            // On failure the operations are already cleared, so that undo cannot be retried.
            LogUtils.w(TAG, "Undo failed", e);
            return 0;
        }
    }

    private static ContentValues convertUiValues(ContentValues values) {
        ContentValues converted = new ContentValues();
        for (String key : values.keySet()) {
            // {read: 1} becomes {flagRead: "1"}; any other key passes through as a column name.
            String column = key.equals("read") ? "flagRead"
                    : key.equals("starred") ? "flagFavorite" : key;
            converted.put(column, values.getAsString(key));
        }
        return converted;
    }

    protected int uiUpdateMessage(Uri uri, ContentValues values) {
        long id = ContentUris.parseId(uri);
        ContentValues converted = convertUiValues(values);
        // Recorded before the update, so the undo holds the old values.
        recordUndo(uri, id, converted);
        int count = updateSyncedMessage(getDatabase(getContext()), id, converted);
        // dont_notify=true skips the notification, for callers that change many messages.
        if (count > 0 && !"true".equals(uri.getQueryParameter("dont_notify"))) {
            notifyMessageChange();
        }
        return count;
    }

    /** Moves the message to the account's trash; in the trash or drafts it is deleted. */
    protected int uiDeleteMessage(Uri uri) {
        long id = ContentUris.parseId(uri);
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(getContext(), id);
        if (msg == null) {
            return 0;
        }
        SQLiteDatabase db = getDatabase(getContext());
        // The type of the message's current mailbox decides between moving and deleting.
        int type = Mailbox.getMailboxType(getContext(), msg.mMailboxKey);
        long trashId = Mailbox.findMailboxOfType(getContext(), msg.mAccountKey,
                Mailbox.TYPE_TRASH);
        int count;
        // No trash (-1) also means deleting outright, since there is nowhere to move to.
        if (type == Mailbox.TYPE_TRASH || type == Mailbox.TYPE_DRAFTS || trashId == -1) {
            count = deleteSyncedMessage(db, id);
        } else {
            ContentValues values = new ContentValues();
            values.put("mailboxKey", trashId);
            // The undo records the old mailboxKey; the move fires message_count_move, which fixes
            // the counts of both mailboxes.
            recordUndo(uri, id, values);
            count = updateSyncedMessage(db, id, values);
        }
        if (count > 0 && !"true".equals(uri.getQueryParameter("dont_notify"))) {
            notifyMessageChange();
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        // One transaction around the whole batch: if an operation throws, endTransaction runs
        // without success and every change of the batch is rolled back.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
