/*
 * Sends an ActiveSync FolderDelete command for one mailbox. When the server accepts, it removes
 * the folder locally and stores the reply's sync key. Instances come only from Builder, and the
 * mailbox must be set through setFolder before the operation runs, because getRequestEntity and
 * handleResponse both read its server id. The private FolderDeleteParser collects Status and
 * SyncKey from the reply, and handleResponse returns the server's status unless parsing fails.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.service.EasServerConnection;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EasFolderDeleteOperation extends EasFolderOperation {

    /**
     * Folder to delete; its mServerId is sent in the request and later passed to deleteFolderOp.
     */
    private Mailbox mMailbox;

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param accountId The id for the account to perform the operation.
     */
    private EasFolderDeleteOperation(Context context, long accountId) {
        // All constructors are private, so Builder is the only entry point.
        super(context, accountId);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     * @param connection An instance of {@link EasServerConnection}.
     */
    private EasFolderDeleteOperation(Context context, Account account, EasServerConnection connection) {
        super(context, account, connection);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     * @param hostAuth An instance of {@link HostAuth}.
     */
    private EasFolderDeleteOperation(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     */
    private EasFolderDeleteOperation(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "FolderDelete";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, EasOperation.MessageInvalidException {
        // The account's sync key is sent as it is, or "0" when the account has none yet.
        String syncKey = "0";

        if (mAccount.mSyncKey != null) {
            syncKey = mAccount.mSyncKey;
        }

        Serializer serializer = new Serializer();
        // The request carries only SyncKey and ServerId inside FolderDelete; it sends no name or
        // parent.
        serializer.start(Tags.FOLDER_FOLDER_DELETE) // FolderDelete
                .start(Tags.FOLDER_SYNC_KEY).text(syncKey).end() // SyncKey
                .start(Tags.FOLDER_SERVER_ID).text(mMailbox.mServerId).end() // ServerId
                .end().done();

        return makeEntity(serializer);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        FolderDeleteParser parser = new FolderDeleteParser(response.getInputStream());
        // Returned when parse throws an EasException; an IOException yields
        // RESULT_INVALID_RESPONSE instead.
        int result = RESULT_INVALID_COMMAND_RESPONSE;

        try {
            parser.parse();
        } catch (EasException ex) {
            return result;
        } catch (IOException ex) {
            return RESULT_INVALID_RESPONSE;
        }

        // After a successful parse, the server's status number itself is returned, or 0 if the
        // reply had no Status element.
        result = parser.getStatus();

        // Only an accepted status changes local state: the folder is removed by the same server id
        // that was sent, and then the reply's sync key is stored.
        if (handleFolderStatus(result)) {
            deleteFolderOp(mMailbox.mServerId);
            updateSyncKey(parser.getSyncKey());
        }

        return result;
    }

    /**
     * Reads a FolderDelete reply; a repeated SyncKey or Status keeps the last value, and every
     * other child element is skipped.
     */
    private static class FolderDeleteParser extends Parser {
        private int mStatus;
        private String mSyncKey;

        public FolderDeleteParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {
            // A reply whose first element is not FolderDelete is rejected before any field is set.
            if (nextTag(START_DOCUMENT) != Tags.FOLDER_FOLDER_DELETE) { // FolderDelete
                throw new EasFolderResponseParseException();
            }

            // 1 is the end of the document
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                switch (tag) {
                    case Tags.FOLDER_SYNC_KEY: // SyncKey
                        mSyncKey = getValue();
                        break;
                    case Tags.FOLDER_STATUS: // Status
                        mStatus = getValueInt();
                        break;
                    default:
                        skipTag();
                        break;
                }
            }

            return true;
        }

        public int getStatus() {
            return mStatus;
        }

        public String getSyncKey() {
            return mSyncKey;
        }
    }

    /**
     * Holds one operation created up front; the setters write into it, and build returns that same
     * instance on every call.
     */
    public static class Builder {

        private EasFolderDeleteOperation mFolderOperation;

        public Builder(Context context, long accountId) {
            mFolderOperation = new EasFolderDeleteOperation(context, accountId);
        }

        public Builder(Context context, Account account) {
            mFolderOperation = new EasFolderDeleteOperation(context, account);
        }

        public Builder(Context context, Account account, EasServerConnection connection) {
            mFolderOperation = new EasFolderDeleteOperation(context, account, connection);
        }

        public Builder(Context context, Account account, HostAuth hostAuth) {
            mFolderOperation = new EasFolderDeleteOperation(context, account, hostAuth);
        }

        public Builder setFolder(long id) {
            // Looks the mailbox up by id using the operation's context, the same way
            // FolderCreate's Builder resolves a parent folder.
            mFolderOperation.mMailbox = Mailbox.restoreMailboxWithId(mFolderOperation.mContext, id);
            return this;
        }

        public Builder setFolder(Mailbox mailbox) {
            mFolderOperation.mMailbox = mailbox;
            return this;
        }

        public EasFolderDeleteOperation build() {
            return mFolderOperation;
        }

    }
}
