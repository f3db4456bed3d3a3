package com.android.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.emailcommon.provider.EmailContent;

import java.io.File;

/** Where the downloaded attachment files of an account are kept, and their removal. */
public class AttachmentUtilities {
    public static final String AUTHORITY = "com.android.email.attachmentprovider";
    private static final String OCTET_STREAM = "application/octet-stream";

    /** The content URI of an attachment's stored data: account/attachment/RAW. */
    public static Uri getAttachmentUri(long accountId, long id) {
        return Uri.parse("content://" + AUTHORITY + "/" + accountId + "/" + id + "/RAW");
    }

    /** The given type unless it is missing or generic, else the one its file name suggests. */
    public static String inferMimeType(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(mimeType) && !OCTET_STREAM.equalsIgnoreCase(mimeType)) {
            return mimeType;
        }
        final String extension = fileName == null || fileName.lastIndexOf('.') < 0 ? null
                : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        final String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : OCTET_STREAM;
    }

    /** One directory per account; each file is named by its attachment id. */
    public static File getAttachmentDirectory(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    /** Removes the files of every attachment of the message; the rows stay. */
    public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
        for (EmailContent.Attachment a
                : EmailContent.Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
            getAttachmentFilename(context, accountId, a.mId).delete();
        }
    }

    /** Removes the attachment files of every message in the mailbox. */
    public static void deleteAllMailboxAttachmentFiles(Context context, long accountId,
            long mailboxId) {
        final Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, EmailContent.MessageColumns.MAILBOX_KEY + "=?",
                new String[] { Long.toString(mailboxId) }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                deleteAllAttachmentFiles(context, accountId, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }
}
