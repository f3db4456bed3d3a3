/*
 * Renames a mailbox on the Exchange server and, when the server accepts, queues the same change to
 * the local mailbox row along with the new folder sync key. A Builder supplies the account, the
 * mailbox and the new name. The request is serialized from those values, and handleResponse parses
 * the reply's status and sync key. The queued changes are written only by the inherited commit.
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

public class EasFolderUpdateOperation extends EasFolderOperation{

    private Mailbox mMailbox;
    private String mName;

    /**
     * The constructors are private, so the Builder is the only way to create an instance.
     */
    private EasFolderUpdateOperation(Context context, long accountId) {
        super(context, accountId);
    }

    private EasFolderUpdateOperation(Context context, Account account,
            EasServerConnection connection) {
        super(context, account, connection);
    }

    private EasFolderUpdateOperation(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
    }

    private EasFolderUpdateOperation(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "FolderUpdate";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException,
            EasOperation.MessageInvalidException {
        // Needs mMailbox and mName set through the Builder first; an account with no sync key
        // sends "0".
        final String syncKeyToUse = mAccount.mSyncKey != null ? mAccount.mSyncKey : "0";
        final String parentServerId;

        // A mailbox without a parent is sent with the root id "0"
        if (mMailbox.mParentServerId.equals(NO_MAILBOX_STRING)) {
            parentServerId = "0";
        } else {
            parentServerId = mMailbox.mParentServerId;
        }

        // WBXML folder hierarchy tags: update, sync key, server id, parent id, display name
        final Serializer s = new Serializer();
        s.start(Tags.FOLDER_FOLDER_UPDATE)
            .start(Tags.FOLDER_SYNC_KEY).text(syncKeyToUse).end()
            .start(Tags.FOLDER_SERVER_ID).text(mMailbox.mServerId).end()
            .start(Tags.FOLDER_PARENT_ID).text(parentServerId).end()
            .start(Tags.FOLDER_DISPLAY_NAME).text(mName).end()
            .end()
            .done();

        return makeEntity(s);
    }

    /**
     * A parse failure returns RESULT_INVALID_COMMAND_RESPONSE for an EasException or
     * RESULT_INVALID_RESPONSE for an IOException and leaves local data untouched. Otherwise the
     * server status is returned, and an OK status queues the rename and the returned sync key.
     */
    @Override
    protected int handleResponse(final EasResponse response) throws IOException,
            CommandStatusException {
        final FolderUpdateParser parser = new FolderUpdateParser(
                response.getInputStream());
        int status = RESULT_INVALID_COMMAND_RESPONSE;

        try {
            parser.parse();
        } catch (EasException e) {
            return status;
        }catch (IOException e) {
            return RESULT_INVALID_RESPONSE;
        }
        status = parser.getStatus();
        if (handleFolderStatus(status)) {
            // The mailbox's current parent is passed back unchanged, so only the display name
            // changes.
            updateFolderOp(mMailbox.mServerId, mName, mMailbox.mParentServerId);
            updateSyncKey(parser.getSyncKey());
        }
        return status;
    }

    /**
     * Reads Status and SyncKey from the reply and skips every other tag. Status stays 0 and the
     * sync key stays null when those tags are absent, and a null key makes updateSyncKey queue
     * nothing.
     */
    private static class FolderUpdateParser extends Parser {
        private int mStatus;
        private String mSyncKey;

        public FolderUpdateParser(final InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {
            // A reply that does not start with FolderUpdate throws
            // EasFolderResponseParseException.
            if (nextTag(START_DOCUMENT) != Tags.FOLDER_FOLDER_UPDATE) {
                throw new EasFolderResponseParseException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                switch (tag) {
                    case Tags.FOLDER_STATUS:
                        mStatus = getValueInt();
                        break;
                    case Tags.FOLDER_SYNC_KEY:
                        mSyncKey = getValue();
                        break;
                    default:
                        skipTag();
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
     * Each builder wraps one operation and its setters change it in place, so build returns that
     * same instance every time it is called.
     */
    public static class Builder {
        private EasFolderUpdateOperation mFolderOperation;

        public Builder(Context context, long accountId) {
            mFolderOperation = new EasFolderUpdateOperation(context, accountId);
        }

        public Builder(Context context, Account account) {
            mFolderOperation = new EasFolderUpdateOperation(context, account);
        }

        public Builder(Context context, Account account, EasServerConnection connection) {
            mFolderOperation = new EasFolderUpdateOperation(context, account, connection);
        }

        public Builder(Context context, Account account, HostAuth hostAuth) {
            mFolderOperation = new EasFolderUpdateOperation(context, account, hostAuth);
        }

        public Builder setName(String name) {
            mFolderOperation.mName = name;
            return this;
        }

        /**
         * Loads the mailbox from the provider by its row id.
         */
        public Builder setFolder(long folderId) {
            mFolderOperation.mMailbox = Mailbox.restoreMailboxWithId(mFolderOperation.mContext,
                    folderId);
            return this;
        }

        public Builder setFolder(Mailbox mailbox) {
            mFolderOperation.mMailbox = mailbox;
            return this;
        }

        public EasFolderUpdateOperation build() {
            return mFolderOperation;
        }
    }
}
