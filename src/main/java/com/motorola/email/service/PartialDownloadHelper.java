/*
 * Loads the full text of a partially downloaded message from its remote mail store when a client
 * asks to load the placeholder attachment that stands in for the rest of the body.
 * loadEntireMessageBody restores the message, its mailbox and its account from the provider. It
 * then opens the remote folder, fetches the MIME structure and then each text part, and writes the
 * parsed body, snippet, flags and loaded state back in one batch. That batch also deletes the
 * placeholder attachment row. Outcomes are reported through doStatusCallback, and a remote folder
 * obtained along the way is closed in the finally block whether the fetch succeeds or fails.
 */
package com.motorola.email.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.RemoteException;

import com.android.email.mail.Store;
import com.android.email.service.ImapAttachmentLoader;
import com.android.emailcommon.Logging;
import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.utility.ConversionUtilities;
import com.android.mail.utils.LogUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class PartialDownloadHelper {
    /**
     * A missing message or a placeholder in the wrong state reports a not-found status, while a
     * missing mailbox or account ends early with STATUS_SUCCESS and no fetch. A MessagingException
     * from the store is caught and turned into a connection-error status; a RemoteException from
     * the callback propagates to the caller.
     */
    public static void loadEntireMessageBody(Context context, EmailContent.Attachment dummyAttachment,
            IEmailServiceCallback cb) throws RemoteException {
        long attachmentId = dummyAttachment.mId;
        long messageId = dummyAttachment.mMessageKey;
        ContentResolver contentResolver = context.getContentResolver();

        Folder remoteFolder = null;
        try {
            // Only a placeholder whose mUiState is 2 is processed; any other state reports
            // STATUS_ATTACHMENT_NOT_FOUND and touches nothing.
            if (dummyAttachment.mUiState != 2) {
                doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_ATTACHMENT_NOT_FOUND, 0);
                return;
            }

            final EmailContent.Message message =
                EmailContent.Message.restoreMessageWithId(context, messageId);
            if (message == null) {
                doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_MESSAGE_NOT_FOUND, 0);
                return;
            }

            Mailbox mailbox = Mailbox.restoreMailboxWithId(context, message.mMailboxKey);
            if (mailbox == null) {
                doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_SUCCESS, 0);
                return;
            } else if (mailbox.mType == Mailbox.TYPE_SEARCH && message.mMainMailboxKey != 0L) {
                // Load search results from the mailbox the message originally belongs to.
                mailbox = Mailbox.restoreMailboxWithId(context, message.mMainMailboxKey);
            }

            Account account = Account.restoreAccountWithId(context, message.mAccountKey);
            // mailbox is tested again here because looking up the main mailbox of a search result
            // can itself return null.
            if (account == null || mailbox == null) {
                doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_SUCCESS, 0);
                return;
            }

            // If this message is loaded, there's nothing more to do
            if (message.mFlagLoaded == EmailContent.Message.FLAG_LOADED_COMPLETE) {
                // An already complete body needs no fetch, so only the placeholder row is deleted
                // before success is reported.
                Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId);
                contentResolver.delete(uri, null, null);
                doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_SUCCESS, 0);
                return;
            }

            // Setup to fetch the entire body from the server
            TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(context, account));
            // The folder is looked up by the mailbox's server id. remoteFolder is assigned before
            // open, so the finally block can close it even if open throws.
            Store remoteStore = Store.getInstance(account, context);
            remoteFolder = remoteStore.getFolder(mailbox.mServerId);

            remoteFolder.open(Folder.OpenMode.READ_WRITE);
            com.android.emailcommon.mail.Message remoteMessage =
                remoteFolder.createMessage(message.mServerId);

            Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId);

            // Next, we'll fetch the text for the message
            FetchProfile fp = new FetchProfile();
            // STRUCTURE is fetched first so that collectParts has a MIME tree to split into
            // viewable parts and attachment parts.
            fp.add(FetchProfile.Item.STRUCTURE);
            remoteFolder.fetch(new com.android.emailcommon.mail.Message[] {remoteMessage}, fp,
                    null);
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            MimeUtility.collectParts(remoteMessage, viewables, attachments);

            // Each text viewable part, such as text/plain or text/html, gets its own fetch with a
            // profile holding only that part, and fp is cleared first so earlier items are not
            // fetched again. Other viewables are collected but their content is not fetched here.
            for (Part part : viewables) {
                String mimeType = part.getMimeType();
                if (mimeType.startsWith("text")) {
                    fp.clear();
                    fp.add(part);
                    remoteFolder.fetch(new com.android.emailcommon.mail.Message[] {remoteMessage}, fp,
                            null);
                }
            }

            // Success is reported at this point, before the batch below writes the new body and
            // message state.
            doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_SUCCESS, 0);

            // Get the body and set the values for the Body and the Message
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, messageId);
            // A message without a body row gets a new Body keyed to it; its unsaved state makes
            // the batch insert it rather than update it.
            if (body == null) {
                body = new EmailContent.Body();
                body.mMessageKey = messageId;
            }
            
            ConversionUtilities.BodyFieldData data =
                ConversionUtilities.parseBodyFields(viewables);

            // Set the flags for the message as required.
            message.setFlags(data.isQuotedReply, data.isQuotedForward);
            message.mSnippet = data.snippet;
            message.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
            body.mTextContent = data.textContent;
            body.mHtmlContent = data.htmlContent;
            
            ArrayList<ContentProviderOperation> ops =
                Lists.newArrayList();

            // Create/update the body
            ContentProviderOperation op;
            if (!body.isSaved()) {
                op = ContentProviderOperation.newInsert(EmailContent.Body.CONTENT_URI)
                    .withValues(body.toContentValues())
                    .build();
            } else {
                op = ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(EmailContent.Body.CONTENT_URI, body.mId))
                        .withValues(body.toContentValues())
                        .build();
            }
            ops.add(op);

            // Update the message
            op = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId))
                    .withValue("snippet", message.mSnippet)
                    .withValue("flags", message.mFlags)
                    .withValue("flagLoaded", message.mFlagLoaded)
                    .build();
            // Only snippet, flags and flagLoaded are written to the message row. flagLoaded
            // becomes FLAG_LOADED_COMPLETE, so a later call for this message takes the early
            // return above.
            ops.add(op);

            // Get rid of placeholder attachment
            ops.add(ContentProviderOperation.newDelete(uri).build());

            try {
                // The body write, message update and placeholder delete go in one applyBatch call.
                // An OperationApplicationException is swallowed, and no status reflects it because
                // success was already sent.
                contentResolver.applyBatch(EmailContent.AUTHORITY, ops);
            } catch (OperationApplicationException e) {
                // Nothing to be done here...
            }
        } catch (MessagingException me) {
            // This catches issues with fetching the message
            LogUtils.i(Logging.LOG_TAG, me, "Error loading message");
            // On a store failure the placeholder row is kept with its uiState set to 1, and the
            // caller gets STATUS_CONNECTION_ERROR.
            ContentValues cv = new ContentValues(1);
            cv.put("uiState", 1);
            Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId);
            contentResolver.update(uri, cv, null, null);
            doStatusCallback(cb, messageId, attachmentId, ImapAttachmentLoader.STATUS_CONNECTION_ERROR, 0);
        } finally {
            if (remoteFolder != null) {
                // Every early return happens before remoteFolder is assigned, so only a folder
                // actually obtained is closed, with close(false).
                remoteFolder.close(false);
            }
        }
    }

    /**
     * A null cb skips the report without error; every caller in this class passes progress 0.
     */
    private static void doStatusCallback(IEmailServiceCallback cb, long messageId,
            long attachmentId, int status, int progress) throws RemoteException {
        if (cb != null) {
            cb.loadAttachmentStatus(messageId, attachmentId, status, progress);
        }
    }
}
