/*
 * Processes a stored S/MIME email so it can be displayed. The raw body is loaded into a
 * per-message cache directory, decrypted with the account's private key when the encrypted bit is
 * set, and checked for a signature when the signed bit is set. The result is then parsed into body
 * text, HTML and attachments. Each stage reads the file the previous stage wrote. Body, attachment
 * and message-flag changes are gathered as content provider operations and applied in one batch at
 * the end. Most failures record a numeric status through saveSmimeStatus and stop early, and the
 * finally block always empties and removes the temp directory.
 */
package com.motorola.exchange.smime;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.security.KeyChainException;
import android.text.TextUtils;

import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.ConversionUtilities;
import com.android.emailcommon.utility.ConversionUtilities.BodyFieldData;
import com.android.mail.utils.LogUtils;
import com.google.common.collect.Lists;
import com.motorola.exchange.smime.jni.OpenSslSmimeWrapper;
import com.motorola.exchange.smime.utils.SmimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SmimeParser {

    /**
     * Used for the content resolver, the cache directory and key lookups throughout parsing.
     */
    private final Context mContext;                     // application's context
    /**
     * Changed in place while parsing runs (flags, html, text, snippet, signature, status). These
     * values reach the database only through the final batch update or through saveSmimeStatus.
     */
    private Message mMessage;                           // message object

    /**
     * Copied from the message's account key in the constructor. Used to restore the account, to
     * name the certificate temp file and to delete attachment files.
     */
    private long mAccountId;                            // users account id

    /**
     * Attachment content types are lowercased before they are compared with the signature
     * constants. The decrypted message type is compared with MULTIPART_SIGNED as it is, without
     * lowercasing.
     */
    public final static String MULTIPART_SIGNED = "multipart/signed";
    public final static String APPLICATION_PKCS7_MIME = "application/pkcs7-mime";
    public final static String APPLICATION_X_PKCS7_MIME = "application/x-pkcs7-mime";
    public final static String APPLICATION_X_PKCS7_SIGNATURE = "application/x-pkcs7-signature";
    public final static String APPLICATION_PKCS7_SIGNATURE = "application/pkcs7-signature";

    /**
     * Only the static parse creates instances, so each instance handles exactly one message. The
     * temp directory is registered before any MimeMessage is built.
     */
    private SmimeParser(Context context, Message message) {
        mContext = context;
        mMessage = message;
        mAccountId = message.mAccountKey;
        TempDirectory.setTempDirectory(mContext);
    }

    /**
     * S/MIME parsing. This is the static method for other classes to kick-off S/MIME message
     * parsing
     *
     * @param context Context
     * @param msgId id of the message to be parsed
     */
    public static void parse(Context context, long msgId) {

        // When no row exists for msgId, the method does nothing and records no status.
        Message message = Message.restoreMessageWithId(context, msgId);
        if (message != null) {
            // Completion is judged from the stored flag bits alone. Example: flags 0x8|0x400 count
            // as complete, so the status is set to 1 and saved without decrypting again.
            if (isSmimeParsingComplete(message)) {
                LogUtils.d(LogUtils.TAG, "Smime processing already completed");
                message.mSmimeStatus = 1;
                message.save(context);
            } else {
                SmimeParser smimeParser = new SmimeParser(context, message);
                smimeParser.parse();
            }
        }
    }

    /**
     * Parse the message
     *      read the complete body of the message
     *      decrypt
     *      verify signature
     *      display parts
     *
     * S/MIME flag bits: 0x8 encrypted, 0x4 signed, 0x400 decrypted, 0x800 signature verified.
     * Status 1 means success; any other value is stored as the failure reason.
     */
    private void parse() {
        // These names form a chain. When a step is skipped, its output name is set to its input,
        // so decryptedFileName may equal bodyFileName and verifiedFileName may equal
        // decryptedFileName.
        String bodyFileName = null;
        String decryptedFileName = null;
        String verifiedFileName = null;
        // Holds the parsed decrypted message when the decryption step keeps it. The final stage
        // then reuses it instead of reading a file.
        MimeMessage mm = null;
        InputStream is = null;

        // Nothing in this list is applied until applyBatch at the end. An early return discards
        // the queued body and row-delete operations, although attachment rows and files are
        // already written or deleted directly.
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();

        // Create a temp directory that will be owned by this parser operation
        File tempDir = new File(mContext.getCacheDir(), String.valueOf(mMessage.mId));
        // An existing directory with this message id is reused. A failure here returns before the
        // try block, so no cleanup runs.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            LogUtils.e(LogUtils.TAG, "Could not create a temporary directory for the message" + mMessage.mId);
            saveSmimeStatus(8);
            return;
        }
        try {

            /**
             * Setup
             */

            Account account = Account.restoreAccountWithId(mContext, mAccountId);
            // Returns without recording a status. The finally block still removes the temp
            // directory.
            if (account == null) {
                LogUtils.e(LogUtils.TAG, "Account not found: " + mAccountId);
                return;
            }
            String certAlias = null;
            PrivateKey privateKey = null;
            /**
             * If the message need to be decrypted, gather all the information necessary, like the
             * private key
             */
            if ((mMessage.mSmimeFlags & 8) != 0) {
                certAlias = account.mCertAlias;
                privateKey = SmimeUtils.getPrivateKey(mContext, certAlias);
                if (privateKey == null
                        || !SmimeUtils.hasValidPkeyContext(privateKey)) {
                    LogUtils.e(LogUtils.TAG, "Could not find the private key for the account:"
                        + mAccountId);
                    saveSmimeStatus(6);
                    return;
                }
            }

            /**
             * Main body of the message is loaded into the temporary file
             */
            try {
                // Every temp file is created inside tempDir so that the finally block can delete
                // it.
                File bodyTempFile = File.createTempFile(mMessage.mId + "_smime_", ".msg", tempDir);
                bodyFileName = bodyTempFile.getAbsolutePath();

                // load reports success with 1. Any other value yields status 5.
                SmimeLoader smimeLoader = new SmimeLoader(mContext, mMessage.mAccountKey);
                int ret = smimeLoader.load(mMessage, bodyFileName);
                if (ret != 1) {
                    LogUtils.e(LogUtils.TAG, "Failed to fetch smime message: " + mMessage.mId);
                    saveSmimeStatus(5);
                    return;
                }
            } catch (IOException e) {
                LogUtils.e(LogUtils.TAG, "Failed to create temporary files");
                saveSmimeStatus(8);
                return;
            }

            /**
             * Decrypt the message, if needed
             */
            if ((mMessage.mSmimeFlags & 8) != 0) {
                // Tracks only the decryption outcome. It is written with saveSmimeStatus when it
                // ends as anything other than 1.
                int smimeStatus = 1;
                try {
                    File decryptedTempFile = File.createTempFile(mMessage.mId
                            + "_smime_decrypted_", ".msg", tempDir);
                    decryptedFileName = decryptedTempFile.getAbsolutePath();

                    // The certificate chain for the alias is written as PEM into this file and
                    // passed to decryptFile together with the private key.
                    File certsFile = File.createTempFile(mAccountId + "_cert_", ".pem", tempDir);
                    String certificatesFileName = certsFile.getAbsolutePath();

                    SmimeUtils.convertCertChainIntoPEMFormat(mContext, certAlias,
                            certificatesFileName);

                    /**
                     * Decrypt. decryptedFileName will return the file which contains decrypted
                     * message.
                     */
                    int ret = OpenSslSmimeWrapper.decryptFile(
                            bodyFileName, decryptedFileName, certificatesFileName, privateKey);
                    // decryptFile returns 0 on success. A non-zero value clears the decrypted bit
                    // and yields status 3.
                    if (ret == 0) {
                        /**
                         * Check to see if the decrypted content is multipart/signed
                         */
                        is = new BufferedInputStream(new FileInputStream(decryptedFileName));
                        mm = new MimeMessage(is);
                        String msgType = mm.getContentType();
                        // Decrypted content can itself be signed. Setting 0x4 sends it through the
                        // verification step below. For multipart/signed mm stays set, so the final
                        // parse step reuses this parsed decrypted content and does not re-read
                        // verifiedFileName. Other signed content (flagged signed, or an opaque
                        // signed-data blob) is dropped, so the final step reads the content that
                        // verification writes there.
                        if (msgType != null && msgType.startsWith(MULTIPART_SIGNED)) {
                            mMessage.mSmimeFlags |= 4;
                        } else if ((mMessage.mSmimeFlags & 4) != 0 || "signed-data".equalsIgnoreCase(
                                MimeUtility.getHeaderParameter(msgType, "smime-type"))) {
                            mMessage.mSmimeFlags |= 4;
                            mm = null;
                        }

                        smimeStatus = 1;
                        // Bit 0x400 marks the message as decrypted. Setting the status to 1 here
                        // is what lets the final parse stage run.
                        mMessage.mSmimeFlags |= 0x400;
                        mMessage.mSmimeStatus = 1;
                        LogUtils.d(LogUtils.TAG, "Decryption success for messageId: "
                                + mMessage.mId);
                    } else {
                        LogUtils.d(LogUtils.TAG, "Decryption Failed, ret: " + ret);
                        mMessage.mSmimeFlags &= ~0x400;
                        smimeStatus = 3;
                    }
                } catch (IOException e) {
                    // I/O and MIME errors map to status 8. Interruption and key-chain errors map
                    // to status 4.
                    smimeStatus = 8;
                } catch (MessagingException e) {
                    smimeStatus = 8;
                } catch (InterruptedException e) {
                    smimeStatus = 4;
                } catch (KeyChainException e) {
                    smimeStatus = 4;
                } finally {
                    // The stream is shared with the final stage, which reopens it only when mm was
                    // dropped.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            //ignore
                        }
                    }
                }
                if (smimeStatus != 1) {
                    saveSmimeStatus(smimeStatus);
                    return;
                }
            } else {
                // Unencrypted messages go straight to verification or parsing from the raw body
                // file.
                decryptedFileName = bodyFileName;
            }

            /**
             * Check for signature and validate the signature.
             */
            if ((mMessage.mSmimeFlags & 4) != 0) {
                String signatureFileName = null;
                try {
                    File signatureTempFile = File.createTempFile(mMessage.mId + "_smime_signature_",
                            ".pem", tempDir);
                    signatureFileName = signatureTempFile.getAbsolutePath();
                    File verifiedTempFile = File.createTempFile(mMessage.mId + "_smime_verified_",
                            ".msg", tempDir);
                    verifiedFileName =  verifiedTempFile.getAbsolutePath();

                } catch (IOException e) {
                    saveSmimeStatus(8);
                    return;
                }


                // Reads the decrypted (or raw) file, writes the verified content to
                // verifiedFileName and writes signature output to signatureFileName. A return of 0
                // is success; any other value yields status 7.
                int ret = OpenSslSmimeWrapper.verifyMessage(decryptedFileName, verifiedFileName,
                        signatureFileName);

                if (ret != 0) {
                    LogUtils.e(LogUtils.TAG, "Signature verification failed, ret:" + ret);
                    saveSmimeStatus(7);
                    return;
                } else {
                    try {
                        mMessage.mSmimeSignature = readFileAsString(signatureFileName);
                        LogUtils.d(LogUtils.TAG, "Signature verification success");
                        // Bit 0x800 marks the signature as verified. Together with 0x400 when
                        // encrypted, this makes isSmimeParsingComplete return true next time.
                        mMessage.mSmimeFlags |= 0x800;
                        mMessage.mSmimeStatus = 1;
                    } catch (IOException ex) {
                        LogUtils.e(LogUtils.TAG, "Failed to save the signature: " + ex);
                        saveSmimeStatus(8);
                        return;
                    }
                }
            } else {
                verifiedFileName = decryptedFileName;
            }

            /**
             * Parse the decrypted, verified file
             */
            if (mMessage.mSmimeStatus == 1) {
                boolean bodyParsed = false;
                try {
                    // mm is reused when decryption parsed the content and kept it. Otherwise the
                    // verified file, or the file it aliases, is read.
                    if (mm == null) {
                        is = new BufferedInputStream(new FileInputStream(verifiedFileName));
                        mm = new MimeMessage(is);
                    }
                    // Attachment files are removed now and their row deletes are queued, so a
                    // reparse replaces earlier attachments. mFlagAttachment is set again by each
                    // saveAttachment.
                    deleteAllAttachments(ops);
                    mMessage.mFlagAttachment = false;
                    ArrayList<Part> viewables = new ArrayList<Part>();
                    ArrayList<Part> attachments = new ArrayList<Part>();
                    // collectParts splits the tree into viewable parts and attachments.
                    // parseBodyFields derives html, text, snippet and the quoted reply/forward
                    // flags from the viewable parts.
                    MimeUtility.collectParts(mm, viewables, attachments);
                    BodyFieldData data = ConversionUtilities.parseBodyFields(viewables);
                    mMessage.setFlags(data.isQuotedReply, data.isQuotedForward);
                    mMessage.mHtml = data.htmlContent;
                    mMessage.mText = data.textContent;
                    mMessage.mSnippet = data.snippet;

                    // Only image viewables are stored. Each one rewrites its cid: reference in
                    // mHtml, and this must happen before the body operation captures mHtml below.
                    for (Part viewablePart : viewables) {
                        // Save the inline attachment and replace the cid with the URL
                        String type = viewablePart.getMimeType();
                        if (type == null || !type.startsWith("image")) {
                            continue;
                        }
                        saveAttachment(viewablePart, ops);
                    }

                    // Updates the existing body row, or inserts a new one keyed by messageKey.
                    Body body = Body.restoreBodyWithMessageId(mContext, mMessage.mId);
                    Builder b;
                    if (body != null) {
                        b = ContentProviderOperation.newUpdate(body.getUri());
                    } else {
                        b = ContentProviderOperation.newInsert(Body.CONTENT_URI)
                                .withValue("messageKey", mMessage.mId);
                    }
                    b.withValue("htmlContent", mMessage.mHtml);
                    b.withValue("textContent", mMessage.mText);
                    ops.add(b.build());

                    // Example: "Application/PKCS7-Signature; name=smime.p7s" becomes lowercase,
                    // matches APPLICATION_PKCS7_SIGNATURE and is skipped, so the detached
                    // signature is not stored as an attachment.
                    for (Part attachment : attachments) {
                        String type = attachment.getContentType();
                        if (type != null) {
                            type = type.toLowerCase();
                        }
                        if (type != null
                            && (type.startsWith(APPLICATION_X_PKCS7_SIGNATURE)
                                || type.startsWith(APPLICATION_PKCS7_SIGNATURE))) {
                                continue;
                        }
                        saveAttachment(attachment, ops);
                    }
                    bodyParsed = true;
                } catch (MessagingException e) {
                    LogUtils.e(LogUtils.TAG, "Invalid message: " + e);
                } catch (FileNotFoundException fnf) {
                    LogUtils.e(LogUtils.TAG, fnf.toString());
                } catch (IOException ioe) {
                    LogUtils.e(LogUtils.TAG, ioe.toString());
                } finally {
                    IOUtils.closeQuietly(is);
                }

                // The queued operations are abandoned. Attachment files and rows written directly
                // during this stage are deleted here before status 8 is recorded.
                if (!bodyParsed) {
                    AttachmentUtilities.deleteAllAttachmentFiles(mContext, mAccountId,
                        mMessage.mId);
                    ContentResolver resolver = mContext.getContentResolver();
                    Uri attachmentUri = ContentUris.withAppendedId(
                            Attachment.MESSAGE_ID_URI, mMessage.mId);
                    resolver.delete(attachmentUri, null, null);
                    saveSmimeStatus(8);
                    return;
                }
            }

            // Added last, so the batch applies the message's flags, status, signature and snippet
            // after the attachment and body changes.
            ContentProviderOperation.Builder b
                = ContentProviderOperation.newUpdate(mMessage.getUri());
            b.withValue("flags", mMessage.mFlags);
            b.withValue("smimeFlags", mMessage.mSmimeFlags);
            b.withValue("smimeStatus", mMessage.mSmimeStatus);
            b.withValue("smimeSignature", mMessage.mSmimeSignature);
            b.withValue("snippet", mMessage.mSnippet);
            b.withValue("flagAttachment", mMessage.mFlagAttachment);
            ops.add(b.build());
            // If the batch fails, status 8 is written separately with saveSmimeStatus.
            try {
                ContentResolver resolver = mContext.getContentResolver();
                resolver.applyBatch(EmailContent.AUTHORITY, ops);
            } catch (RemoteException e) {
                LogUtils.wtf(LogUtils.TAG, e.toString());
                saveSmimeStatus(8);
            } catch (OperationApplicationException e) {
                LogUtils.wtf(LogUtils.TAG, e.toString());
                saveSmimeStatus(8);
            }

        } finally {
            /**
             * Delete any temporary files and temporary directory
             */
            if (tempDir != null) {
                // Only flat files are created in tempDir, so deleting each file first lets the
                // directory delete succeed.
                File[] files = tempDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
                tempDir.delete();
            }
        }
    }

    /**
     * Deletes the message's attachment files immediately. Row deletes for each attachment id are
     * only queued, so the rows disappear when the batch is applied.
     */
    private void deleteAllAttachments(List<ContentProviderOperation> ops) {
        AttachmentUtilities.deleteAllAttachmentFiles(mContext, mAccountId, mMessage.mId);
        Uri attachmentUri = ContentUris.withAppendedId(
                Attachment.MESSAGE_ID_URI, mMessage.mId);
        Cursor c = mContext.getContentResolver().query(attachmentUri,
                EmailContent.Attachment.ID_PROJECTION, null, null, null);
        try {
            while (c.moveToNext()) {
                // Column 0 of ID_PROJECTION is the attachment row id.
                long id = c.getLong(0);
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(Attachment.CONTENT_URI, id)).build());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Creates an attachment row and copies the part's bytes to the attachment URI. It queues an
     * update with size and contentUri, and for inline parts it points mHtml at the stored copy.
     * Any I/O error removes both the file and the row before rethrowing.
     */
    private void saveAttachment(Part attachment, List<ContentProviderOperation> ops)
            throws MessagingException, IOException {
        String disposition = MimeUtility.unfoldAndDecode(attachment.getDisposition());
        String contentType = MimeUtility.unfoldAndDecode(attachment.getContentType());
        String contentId = attachment.getContentId();
        String contentLocation = MimeUtility.unfoldAndDecode(
                getFirstHeader(attachment, "content-location"));
        String contentDescription = getFirstHeader(attachment, "content-description");

        // The filename is chosen in order: the Content-Disposition filename, then the Content-Type
        // name, then the Content-Description when there is no Content-Location. Example:
        // "attachment; filename=a.pdf" gives a.pdf.
        String name = MimeUtility.getHeaderParameter(contentType, "name");
        // Try to get the filename from Content-Disposition first.
        String filename = null;
        if (!TextUtils.isEmpty(disposition)) {
            try {
                filename = MimeUtility.getHeaderParameter(disposition, "filename");
            } catch (Exception e) {
                // We don't care about malformat.
            }
        }
        if (!TextUtils.isEmpty(filename)) {
            // If we got a filename, we're done.
        } else if (!TextUtils.isEmpty(name)) {
            // If we have a name, then use it.
            filename = name;
        } else if (TextUtils.isEmpty(contentLocation)) {
            // Without a content location, the description passes as a pseudo-name.
            filename = contentDescription;
        }

        // An attached rfc822 message with no usable name still gets a filename.
        if (contentType != null && TextUtils.isEmpty(filename)
                && contentType.equalsIgnoreCase("message/rfc822")) {
            filename = "unknown.eml";
        }

        Attachment localAttachment = new Attachment();
        localAttachment.mFileName = filename;
        // Without a Content-Type, the MIME type is inferred from the filename and the part's own
        // MIME type.
        if (TextUtils.isEmpty(contentType)) {
            localAttachment.mMimeType = AttachmentUtilities.inferMimeType(
                    localAttachment.mFileName, attachment.getMimeType());
        } else {
            localAttachment.mMimeType = MimeUtility.getHeaderParameter(contentType, null);
        }

        // The encoding is recorded as base64 whatever the part's transfer encoding was.
        localAttachment.mEncoding = "base64";
        localAttachment.mAccountKey = mMessage.mAccountKey;

        if (!TextUtils.isEmpty(contentId)) {
            localAttachment.mContentId = contentId;
        }
        localAttachment.mMessageKey = mMessage.mId;

        // The row is saved first with size 0 so that its id exists for building the attachment
        // URI. The real size is set by the queued update.
        localAttachment.mSize  = 0;
        Uri localUri = localAttachment.save(mContext);
        Uri attachmentUri = AttachmentUtilities.getAttachmentUri(
                localAttachment.mAccountKey, localAttachment.mId);

        boolean outputError = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            out = mContext.getContentResolver().openOutputStream(attachmentUri);

            in = attachment.getBody().getInputStream();
            long size = IOUtils.copyLarge(in, out);
            in.close();
            out.close();

            ContentValues cv = new ContentValues();
            // uiState, contentUri and the copied byte count are applied to the row with the final
            // batch, not immediately.
            cv.put("uiState", 3);
            cv.put("contentUri", attachmentUri.toString());
            cv.put("size", size);

            ops.add(ContentProviderOperation.newUpdate(localUri).withValues(cv).build());

            // For inline attachment, update the html with the contentUri.
            if (!TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(mMessage.mHtml)) {
                // (?i) makes "src=\"cid" case-insensitive, and (?-i) makes the rest
                // case-sensitive. \Q..\E matches the content id literally. Example: `
                // SRC="cid:img1"` becomes ` src="<attachment uri>"`.
                String contentIdRe = "\\s+(?i)src=\"cid(?-i):\\Q" + contentId + "\\E\"";
                String srcContentUri = " src=\"" + attachmentUri + "\"";
                mMessage.mHtml = mMessage.mHtml.replaceAll(contentIdRe, srcContentUri);
            }
            mMessage.mFlagAttachment = true;

        } catch (FileNotFoundException fnf) {
            outputError = true;
            throw fnf;
        } catch (IOException e) {
            outputError = true;
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            // Only I/O failures during the copy remove the stored file and the attachment row.
            if (outputError) {
                ContentResolver resolver = mContext.getContentResolver();
                resolver.delete(attachmentUri, null, null);
                resolver.delete(localUri, null, null);
            }
        }
    }

    /**
     * Reads the whole file and decodes it as UTF-8. available() only sizes the initial buffer.
     */
    private static String readFileAsString(final String fileName) throws IOException {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            is = new BufferedInputStream(new FileInputStream(fileName));
            bos = new ByteArrayOutputStream(is.available());
            IOUtils.copy(is, bos);
            bos.flush();
            return bos.toString("UTF-8");
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns the first value of the header, or null when the header is absent or empty.
     */
    private static String getFirstHeader(Part part, String name) throws MessagingException {
        String[] headers = part.getHeader(name);
        return (headers == null || headers.length < 1) ? null : headers[0];
    }

    /**
     * Function that checks to see message parsing has been completed.
     * Messages without S/MIME flags count as complete.
     *
     * @return true if parsing is complete, false if parsing is not complete
     */
    private static boolean isSmimeParsingComplete(Message message) {
        // A message counts as complete only when each requested operation has its done bit set.
        // Example: flags 0x4|0x8|0x400 are decrypted but not verified, so this returns false.
        boolean parsingComplete = true;
        boolean decrypted = false;
        boolean signed = false;

        boolean isSmime = (message.mSmimeFlags & (4 | 8)) != 0;
        if (isSmime) {
            if ((message.mSmimeFlags & 8) != 0) {
                decrypted = ((message.mSmimeFlags & 0x400) > 0);
            } else {
                decrypted = true;
            }
            if ((message.mSmimeFlags & 4) != 0) {
                signed = ((message.mSmimeFlags & 0x800) > 0);
            } else {
                signed  =true;
            }
            if (!decrypted || !signed) {
                parsingComplete = false;
            }
        }
        return parsingComplete;
    }

    /**
     * Writes only the smimeStatus column, immediately and outside the batch, and keeps the
     * in-memory status in step with it.
     */
    private void saveSmimeStatus(int smimeStatus) {
        mMessage.mSmimeStatus = smimeStatus;
        ContentValues v = new ContentValues();
        v.put("smimeStatus", smimeStatus);
        mMessage.update(mContext, v);
    }

}
