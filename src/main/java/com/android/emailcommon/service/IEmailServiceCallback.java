package com.android.emailcommon.service;

import android.os.RemoteException;

/** How a mail service reports the progress of a load back to the one who asked for it. */
public interface IEmailServiceCallback {
    /** status 0 when done, else the failure (16 the message is gone, 39 the load failed). */
    void loadAttachmentStatus(long messageId, long attachmentId, int status, int progress)
            throws RemoteException;
}
