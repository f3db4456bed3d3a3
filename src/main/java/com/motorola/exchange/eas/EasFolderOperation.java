/*
 * Queues mailbox changes for one account as content-provider operations and applies them to the
 * email provider in batches when commit runs. Subclasses call addFolderOp, updateFolderOp,
 * deleteFolderOp and updateSyncKey while handling a server reply. Each of these only appends to a
 * shared pending list and records which parent server ids need their child links rechecked. commit
 * then flushes the list, splitting it when a transaction is too large, relinks children to parents
 * and sets or clears each parent's child flag bits. It finally deletes the folder named "Sync
 * Issues" together with its direct children. Most queries share one bind-argument array, so each
 * query fills it just before it runs.
 */
package com.motorola.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.exchange.CommandStatusException;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.service.EasServerConnection;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class EasFolderOperation extends EasOperation{

    /**
     * Returned by the subclass response handler when the parser throws an EasException.
     */
    public static final int RESULT_INVALID_COMMAND_RESPONSE = -101;
    /**
     * Returned when parsing fails with an IOException, which includes
     * EasFolderResponseParseException.
     */
    public static final int RESULT_INVALID_RESPONSE = -102;

    private static final String TAG = EasFolderOperation.class.getSimpleName();
    /**
     * Column positions in MAILBOX_ID_COLUMNS_PROJECTION; they must stay in step with that array's
     * order.
     */
    protected static final int MAILBOX_ID_COLUMNS_ID = 0;
    protected static final int MAILBOX_ID_COLUMNS_SERVER_ID = 1;
    protected static final int MAILBOX_ID_COLUMNS_PARENT_SERVER_ID = 2;

    /**
     * Positions in FIXUP_PARENT_PROJECTION and, for the child id, in FIXUP_CHILD_PROJECTION.
     */
    protected static final int FIXUP_PARENT_ID_COLUMN = 0;
    protected static final int FIXUP_PARENT_FLAGS_COLUMN = 1;
    protected static final int FIXUP_CHILD_ID_COLUMN = 0;
    /**
     * Bits set on a parent's flags when it has at least one child and cleared when it has none; as
     * the mask 3 it covers the two lowest bits.
     */
    protected static final int HAS_CHILDREN_FLAGS = 3;

    protected static final String[] MAILBOX_ID_COLUMNS_PROJECTION = new String[] {
            "_id", "serverId", "parentServerId" };
    protected static final String[] FIXUP_PARENT_PROJECTION = new String[] {
            "_id", "flags" };
    protected static final String[] FIXUP_CHILD_PROJECTION = new String[] { "_id" };

    protected static final String WHERE_DISPLAY_NAME_AND_ACCOUNT =
            "displayName=? and accountKey=?";
    protected static final String WHERE_ACCOUNT_KEY = "accountKey=?";
    protected static final String WHERE_SERVER_ID_AND_ACCOUNT =
            "serverId=? and accountKey=?";
    protected static final String WHERE_PARENT_SERVER_ID_AND_ACCOUNT =
            "parentServerId=? and accountKey=?";
    /**
     * Stored as the parentServerId of root folders in place of the server's root id "0";
     * EasFolderUpdateOperation maps it back to "0" when sending.
     */
    protected static final String NO_MAILBOX_STRING =
            Long.toString(-1L);

    protected ContentResolver mContentResolver;
    /**
     * Every query and insert is limited to this account, and its string form is always the second
     * bind argument.
     */
    long mAccountId;
    String mAccountIdAsString;

    /**
     * Server ids of parents whose children changed. Insertion order is kept and duplicates are
     * dropped, so within one commit each parent is fixed up once, in the order first seen.
     */
    private final Set<String> mParentFixupsNeeded = new LinkedHashSet<String>();
    /**
     * Pending provider operations; nothing reaches the provider until flushOperations applies
     * them.
     */
    private final ArrayList<ContentProviderOperation> mOperations =
            new ArrayList<ContentProviderOperation>();
    /**
     * Reused for two-argument selections: index 0 holds a server id or name, index 1 the account
     * id string. Callers set both before each query because other methods overwrite them.
     */
    private final String[] mBindArguments = new String[2];

    protected EasFolderOperation(Context context, Account account,
            EasServerConnection connection) {
        super(context, account, connection);
        mAccountId = getAccountId();
        mAccountIdAsString = Long.toString(mAccountId);
        mContentResolver = context.getContentResolver();
    }

    protected EasFolderOperation(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
        mAccountId = getAccountId();
        mAccountIdAsString = Long.toString(mAccountId);
        mContentResolver = context.getContentResolver();
    }

    protected EasFolderOperation(Context context, Account account) {
        super(context, account);
        mAccountId = getAccountId();
        mAccountIdAsString = Long.toString(mAccountId);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Takes the account id directly rather than reading it back through getAccountId as the other
     * constructors do.
     */
    protected EasFolderOperation(Context context, long accountId) {
        super(context, accountId);
        mAccountId = accountId;
        mAccountIdAsString = Long.toString(mAccountId);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Queues a write of a new folder sync key; a null key, or one equal to the account's current
     * key, queues nothing. The in-memory account gets the key at once, while the stored row
     * changes only when commit flushes.
     */
    protected void updateSyncKey(final String syncKey) {
        if (syncKey != null && !syncKey.equals(mAccount.mSyncKey)) {
            mAccount.mSyncKey = syncKey;
            final ContentValues cv = new ContentValues(1);
            cv.put("syncKey", mAccount.mSyncKey);
            mOperations.add(ContentProviderOperation.newUpdate(mAccount.getUri())
                    .withValues(cv).build());
        }
    }

    /**
     * Queues an insert of a new visible mail folder with the default sync setting for mail and
     * fixed flags. For a non-root parent, parentKey is left unset here and filled in by
     * doParentFixups after the insert has been applied.
     */
    protected void addFolderOp(final String displayName, final String serverId,
            final String parentServerId) throws IOException {
        final ContentValues cv = new ContentValues(10);
        cv.put("displayName", displayName);
        cv.put("serverId", serverId);
        final String parentServerIdToUse;
        // A parent server id of "0" means the folder sits at the root
        if (parentServerId.equals("0")) {
            parentServerIdToUse = NO_MAILBOX_STRING;
            // Root folders get parentKey -1 at once, so they need no fixup.
            cv.put("parentKey", -1L);
        } else {
            parentServerIdToUse = parentServerId;
            mParentFixupsNeeded.add(parentServerIdToUse);
        }
        cv.put("parentServerId", parentServerIdToUse);
        cv.put("accountKey", mAccountId);
        cv.put("type", Mailbox.TYPE_MAIL);
        // 1 when mail folders sync by default, otherwise 0.
        cv.put("syncInterval",
                Mailbox.getDefaultSyncStateForType(Mailbox.TYPE_MAIL) ? 1 : 0);
        final int flags = 0x48 | 0x10;
        cv.put("flags", flags);
        cv.put("flagVisible", true);
        mOperations.add(ContentProviderOperation.newInsert(Mailbox.CONTENT_URI)
                .withValues(cv).build());
    }

    /**
     * Queues a delete of the folder with this server id in this account; if no row matches,
     * nothing happens. Its parent is recorded so the parent's child flags are recomputed once the
     * delete is applied.
     */
    protected void deleteFolderOp(final String serverId) {
        final Cursor c = getServerIdCursor(serverId);
        try {
            if (c.moveToFirst()) {
                LogUtils.d(TAG, "Deleting %s", serverId);
                final long mailboxId = c.getLong(MAILBOX_ID_COLUMNS_ID);
                mOperations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId)).build());
                // Attachment files are removed from disk right away, before commit applies the
                // queued row delete.
                AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, mAccountId, mailboxId);
                final String parentServerId = c.getString(MAILBOX_ID_COLUMNS_PARENT_SERVER_ID);
                if (!TextUtils.isEmpty(parentServerId)) {
                    mParentFixupsNeeded.add(parentServerId);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Queues a rename or move of an existing folder. Returns without querying when serverId is
     * null or when both displayName and parentServerId are null, and queues nothing if no row
     * matches.
     */
    protected void updateFolderOp(final String serverId, final String displayName,
            final String parentServerId) {
        final String oldParentServerId;

        if (serverId == null || (displayName == null && parentServerId == null)) {
            return;
        }

        final Cursor c = getServerIdCursor(serverId);
        try {
            if (c.moveToFirst()) {
                LogUtils.d(TAG, "Updating %s", serverId);
                final ContentValues cv = new ContentValues();

                cv.put("parentServerId", parentServerId);
                // A non-empty new parent gets its parentKey link later in doParentFixups; an empty
                // or null one stores parentKey -1.
                if (!TextUtils.isEmpty(parentServerId)) {
                    mParentFixupsNeeded.add(parentServerId);
                } else {
                    cv.put("parentKey", -1L);
                }

                // The old parent is recorded too, since it may have lost its last child and must
                // have its flags rechecked.
                oldParentServerId = c.getString(MAILBOX_ID_COLUMNS_PARENT_SERVER_ID);
                if (!TextUtils.isEmpty(oldParentServerId)) {
                    mParentFixupsNeeded.add(oldParentServerId);
                }
                if (displayName != null) {
                    cv.put("displayName", displayName);
                }

                mOperations.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                        c.getLong(MAILBOX_ID_COLUMNS_ID))).withValues(cv).build());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Applies all pending operations, first as one batch of the whole list. On
     * TransactionTooLargeException the batch size is halved and retried, and the smaller size is
     * kept for the remaining batches. For example, 10 operations that are too large become a batch
     * of 5, then the next 5. A single operation that is still too large, a RemoteException or an
     * OperationApplicationException ends in an IOException, and operations not yet applied stay in
     * the list.
     */
    private void flushOperations() throws IOException {
        if (!mOperations.isEmpty()) {
            int opCount = mOperations.size();
            final ArrayList<ContentProviderOperation> ops =
                    new ArrayList<ContentProviderOperation>(opCount);
            do {
                ops.clear();
                // Takes the first opCount pending operations, or fewer when fewer remain.
                ops.addAll(mOperations.subList(0, Math.min(opCount, mOperations.size())));
                try {
                    mContentResolver.applyBatch(EmailContent.AUTHORITY, ops);
                    // Only operations from a successful batch are dropped, so a retry after
                    // halving starts again from the same head of the list.
                    mOperations.removeAll(ops);
                } catch (final TransactionTooLargeException tooLarge) {
                    if (opCount == 1) {
                        LogUtils.e(TAG, "Single operation transaction too large");
                        throw new IOException("Single operation transaction too large");
                    } else {
                        LogUtils.d(TAG, "Transaction operation count %d too large, halving...",
                                opCount);
                        opCount /= 2;
                        if (opCount < 1) {
                            opCount = 1;
                        }
                    }
                } catch (final RemoteException e) {
                    LogUtils.e(TAG, "RemoteException in commit");
                    throw new IOException("RemoteException in commit");
                } catch (final OperationApplicationException e) {
                    LogUtils.e(TAG, "OperationApplicationException in commit");
                    throw new IOException("OperationApplicationException in commit");
                }
            } while (!mOperations.isEmpty());
            mOperations.clear();
        }
    }

    /**
     * For each recorded parent server id, finds the parent row in this account and skips the id if
     * there is none. Every child whose parentServerId matches gets parentKey set to the parent's
     * _id, and the parent's HAS_CHILDREN_FLAGS bits are set or cleared to match whether any child
     * exists. Each parent's operations are flushed before the next parent is handled.
     */
    private void doParentFixups() throws IOException {
        if (!mParentFixupsNeeded.isEmpty()) {
            final String[] bindArguments = mBindArguments;
            bindArguments[1] = mAccountIdAsString;
            final ContentValues cv = new ContentValues(1);
            for (final String parentServerId : mParentFixupsNeeded) {
                bindArguments[0] = parentServerId;
                final Cursor parentCursor = mContentResolver.query(Mailbox.CONTENT_URI,
                        FIXUP_PARENT_PROJECTION, WHERE_SERVER_ID_AND_ACCOUNT, bindArguments, null);
                if (parentCursor != null) {
                    final long parentId;
                    final int parentFlags;
                    try {
                        if (parentCursor.moveToFirst()) {
                            parentId = parentCursor.getLong(FIXUP_PARENT_ID_COLUMN);
                            parentFlags = parentCursor.getInt(FIXUP_PARENT_FLAGS_COLUMN);
                        } else {
                            // The finally block still closes the cursor before the loop continues.
                            continue;
                        }
                    } finally {
                        parentCursor.close();
                    }
                    // Reuses bindArguments unchanged: index 0 is still the parent's server id, now
                    // matched against the children's parentServerId.
                    final Cursor childCursor = mContentResolver.query(Mailbox.CONTENT_URI,
                            FIXUP_CHILD_PROJECTION, WHERE_PARENT_SERVER_ID_AND_ACCOUNT,
                            bindArguments, null);
                    final boolean hasChildren;
                    if (childCursor != null) {
                        try {
                            hasChildren = childCursor.moveToFirst();
                            if (hasChildren) {
                                cv.clear();
                                cv.put("parentKey", parentId);
                                do {
                                    final long childId = childCursor.getLong(FIXUP_CHILD_ID_COLUMN);
                                    mOperations.add(ContentProviderOperation.newUpdate(
                                            ContentUris.withAppendedId(Mailbox.CONTENT_URI,
                                                    childId)).withValues(cv).build());
                                } while (childCursor.moveToNext());
                            }
                        } finally {
                            childCursor.close();
                        }
                    } else {
                        hasChildren = false;
                    }
                    // For example, flags 0x10 with children become 0x13, and flags 0x13 without
                    // children become 0x10.
                    final int childFlags = hasChildren ?
                            (parentFlags | HAS_CHILDREN_FLAGS) :
                                (parentFlags & ~HAS_CHILDREN_FLAGS);
                    // No update is queued when the bits already match.
                    if (childFlags != parentFlags) {
                        cv.clear();
                        cv.put("flags", childFlags);
                        mOperations.add(ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(Mailbox.CONTENT_URI, parentId))
                                .withValues(cv).build());
                    }
                    flushOperations();
                }
            }
        }
    }

    /**
     * Pending operations are flushed first so that the parent and child queries in doParentFixups
     * see newly inserted, moved and deleted folders.
     */
    public void commit() throws IOException {
        flushOperations();
        doParentFixups();

        // Now, remove the sync issues folder/children
        mBindArguments[0] = "Sync Issues";
        mBindArguments[1] = mAccountIdAsString;
        final Cursor c = mContentResolver.query(Mailbox.CONTENT_URI,
                MAILBOX_ID_COLUMNS_PROJECTION, WHERE_DISPLAY_NAME_AND_ACCOUNT,
                mBindArguments, null);
        // Will hold the server id of the Sync Issues folder, found by display name; only the first
        // match is used.
        String parentServerId = null;
        long id = 0L;
        try {
            if (c.moveToFirst()) {
                id = c.getLong(MAILBOX_ID_COLUMNS_ID);
                parentServerId = c.getString(MAILBOX_ID_COLUMNS_SERVER_ID);
            }
        } finally {
            c.close();
        }

        if (parentServerId != null) {
            // These deletes run at once rather than through the batch. They remove the folder and
            // the folders whose parentServerId equals its server id, which are its direct children
            // only.
            mContentResolver.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, id),
                    null, null);
            mBindArguments[0] = parentServerId;
            mContentResolver.delete(Mailbox.CONTENT_URI, WHERE_PARENT_SERVER_ID_AND_ACCOUNT,
                    mBindArguments);
        }
    }

    /**
     * Throws CommandStatusException for denied-access or needs-provisioning statuses, returns true
     * for FOLDER_STATUS_OK and false for any other status.
     */
    protected boolean handleFolderStatus(final int status)
            throws CommandStatusException {
        boolean successfulUpdate = true;

        if (CommandStatusException.CommandStatus.isDeniedAccess(status)
                || CommandStatusException.CommandStatus.isNeedsProvisioning(status)) {
            throw new CommandStatusException(status);
        } else if (status != EasFolder.FOLDER_STATUS_OK) {
            successfulUpdate = false;
        }
        return successfulUpdate;
    }

    /**
     * Looks up the folder by server id within this account, overwriting both entries of the shared
     * bind array.
     */
    private Cursor getServerIdCursor(final String serverId) {
        mBindArguments[0] = serverId;
        mBindArguments[1] = mAccountIdAsString;
        return mContentResolver.query(Mailbox.CONTENT_URI, MAILBOX_ID_COLUMNS_PROJECTION,
                WHERE_SERVER_ID_AND_ACCOUNT, mBindArguments, null);
    }

    /**
     * Same lookup with its own argument array, so it leaves the shared array untouched and needs
     * no instance.
     */
    private static Cursor getServerIdCursor(final ContentResolver cr,
            final String accountId, final String serverId) {
        return cr.query(Mailbox.CONTENT_URI, MAILBOX_ID_COLUMNS_PROJECTION,
                WHERE_SERVER_ID_AND_ACCOUNT,
                new String[] { serverId, accountId }, null);
    }

    /**
     * Thrown by the folder response parser when the reply does not start as expected; as an
     * IOException it is reported by handleResponse as RESULT_INVALID_RESPONSE.
     */
    public static class EasFolderResponseParseException extends IOException{
        private static final long serialVersionUID = 1L;

        public EasFolderResponseParseException() {
        }

        public EasFolderResponseParseException(String detailMessage) {
            super(detailMessage);
        }

        public EasFolderResponseParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public EasFolderResponseParseException(Throwable cause) {
            super(cause);
        }

    }
}
