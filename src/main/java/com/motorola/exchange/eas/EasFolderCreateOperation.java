/*
 * Sends an ActiveSync FolderCreate command that asks the server to create a named folder under an
 * optional parent. When the server accepts, it records the new folder locally and passes the
 * reply's sync key to updateSyncKey. Instances come only from Builder, which sets the name and
 * parent before build. getRequestEntity reads both values, and handleResponse reads the parent
 * again, so the local record carries the same parent id that was sent. The private
 * FolderCreateParser collects Status, SyncKey and ServerId from the reply, and handleResponse
 * returns the server's status unless parsing fails.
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

public class EasFolderCreateOperation extends EasFolderOperation {

    private String mName;

    /**
     * Null means no parent, and then "0" is both sent as ParentId and recorded as the parent id.
     */
    private Mailbox mParentMailbox;

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param accountId The id for the account to perform the operation.
     */
    private EasFolderCreateOperation(Context context, long accountId) {
        // All constructors are private, so Builder is the only way to create an instance.
        super(context, accountId);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     * @param connection An instance of {@link EasServerConnection}.
     */
    private EasFolderCreateOperation(Context context, Account account, EasServerConnection connection) {
        super(context, account, connection);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     * @param hostAuth An instance of {@link HostAuth}.
     */
    private EasFolderCreateOperation(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
    }

    /**
     * Private constructor.
     *
     * @param context An instance of {@link Context}.
     * @param account The account to perform the operation.
     */
    private EasFolderCreateOperation(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "FolderCreate";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, EasOperation.MessageInvalidException {
        // Both values fall back to "0": the sync key when the account has none yet, and the parent
        // id when no parent mailbox was set, so a create with no parent sends ParentId "0".
        String syncKey;
        String serverId;

        if (mAccount.mSyncKey != null) {
            syncKey = mAccount.mSyncKey;
        } else {
            syncKey = "0";
        }

        if (mParentMailbox != null) {
            serverId = mParentMailbox.mServerId;
        } else {
            serverId = "0";
        }

        Serializer serializer = new Serializer();
        // The children go inside FolderCreate in the order SyncKey, ParentId, DisplayName, Type,
        // and Type is the fixed value 12 for every folder created here.
        serializer.start(Tags.FOLDER_FOLDER_CREATE) // FolderCreate
                .start(Tags.FOLDER_SYNC_KEY).text(syncKey).end() // SyncKey
                .start(Tags.FOLDER_PARENT_ID).text(serverId).end() // ParentId
                .start(Tags.FOLDER_DISPLAY_NAME).text(mName).end() // DisplayName
                .start(Tags.FOLDER_TYPE).text(String.valueOf(12)).end() // Type
                .end().done();

        return makeEntity(serializer);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        FolderCreateParser parser = new FolderCreateParser(response.getInputStream());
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

        // From here on, the result is the server's status number rather than an operation result
        // constant, and a reply without a Status element gives 0.
        result = parser.getStatus();

        // Local state changes only when handleFolderStatus accepts the status: the folder is
        // recorded with the reply's server id and the parent id that was sent, and then the
        // reply's sync key is stored.
        if (handleFolderStatus(result)) {
            String parentId = "0";

            if (mParentMailbox != null) {
                parentId = mParentMailbox.mServerId;
            }

            addFolderOp(mName, parser.getServerId(), parentId);
            updateSyncKey(parser.getSyncKey());
        }

        return result;
    }

    /**
     * Reads a FolderCreate reply; a repeated SyncKey, Status or ServerId keeps the last value, and
     * every other child element is skipped.
     */
    private static class FolderCreateParser extends Parser {
        private int mStatus;
        private String mSyncKey;
        private String mServerId;

        public FolderCreateParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {
            // A reply whose first element is not FolderCreate is rejected before any field is set.
            if (nextTag(START_DOCUMENT) != Tags.FOLDER_FOLDER_CREATE) { // FolderCreate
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
                    case Tags.FOLDER_SERVER_ID: // ServerId
                        mServerId = getValue();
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

        public String getServerId() {
            return mServerId;
        }
    }

    /**
     * Holds one operation created up front; each setter writes straight into it, and build returns
     * that same instance on every call, so later setter calls still change it.
     */
    public static class Builder {

        private EasFolderCreateOperation mCommand;

        public Builder(Context context, long accountId) {
            mCommand = new EasFolderCreateOperation(context, accountId);
        }

        public Builder(Context context, Account account) {
            mCommand = new EasFolderCreateOperation(context, account);
        }

        public Builder(Context context, Account account, EasServerConnection connection) {
            mCommand = new EasFolderCreateOperation(context, account, connection);
        }

        public Builder(Context context, Account account, HostAuth hostAuth) {
            mCommand = new EasFolderCreateOperation(context, account, hostAuth);
        }

        public Builder setName(String name) {
            mCommand.mName = name;
            return this;
        }

        public Builder setParentFolder(long id) {
            // Looks the mailbox up by id using the operation's context; if that yields null, the
            // request falls back to parent id "0".
            mCommand.mParentMailbox = Mailbox.restoreMailboxWithId(mCommand.mContext, id);
            return this;
        }

        public Builder setParentFolder(Mailbox mailbox) {
            mCommand.mParentMailbox = mailbox;
            return this;
        }

        public EasFolderCreateOperation build() {
            return mCommand;
        }

    }
}
