/*
 * Wraps the outbox send operation to record failures per message with SyncOutboxErrorManager and
 * to reshape the returned result codes. performOperation may inject an HTTP error through a test
 * hook, then runs the base send and maps a network problem to an I/O error. When the base reports
 * only a generic failure, it substitutes a more specific code that handleHttpError or
 * handleResponse saved in mResult. mResult is the state shared across these three methods, and it
 * starts at RESULT_INIT.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.eas.EasOutboxSync;
import com.motorola.emailcommon.SyncOutboxErrorManager;

import java.io.IOException;

public class MotEasOutboxSync extends EasOutboxSync {

    private long mMessageId;
    /**
     * 0 means no specific failure has been recorded yet.
     */
    private final int RESULT_INIT = 0; 
    private int mResult;
    
    public MotEasOutboxSync(final Context context, final Account account,
            final EmailContent.Message message, boolean useSmartForward) {
        super(context, account, message, useSmartForward);
        mMessageId = message.mId;
        mResult = RESULT_INIT;
    }

    @Override
    public int performOperation() {
        int commandResult;
        
        // When the test hook is enabled, an error read from the message's subject (-1 meaning
        // none) is treated as that HTTP status, and nothing is sent.
        if (SyncOutboxErrorManager.isErrorRetryTestEnabled(mContext)) {
            int error = SyncOutboxErrorManager.getErrorFromSubject(mContext, mMessageId);
            if (error != -1) {
                return handleHttpError(error);
            }
        }
        
        commandResult = super.performOperation();

        // A network problem is tracked as ERROR_IOERROR for this message and reported to the
        // caller as RESULT_IO_ERROR.
        if (commandResult == RESULT_NETWORK_PROBLEM) {
            SyncOutboxErrorManager.getInstance().trackErroredMessage(getAccountId(), true,
                    mMessageId, SyncOutboxErrorManager.ERROR_IOERROR);
            commandResult = RESULT_IO_ERROR;
        }

        // A generic failure is replaced by the specific result saved earlier in this operation, if
        // there is one.
        if (mResult != RESULT_INIT && commandResult == RESULT_OTHER_FAILURE) {
            commandResult = mResult;
        }

        return commandResult;
    }
    
    @Override
    protected int handleHttpError(int httpStatus) {
        int result = super.handleHttpError(httpStatus);
        // Only generic failures are tracked, using the raw HTTP status, and they are converted to
        // RESULT_SEND_FAILED, which is also remembered in mResult.
        if (result == RESULT_OTHER_FAILURE) {
            SyncOutboxErrorManager.getInstance().trackErroredMessage(getAccountId(), true,
                    mMessageId, httpStatus);
            result = RESULT_SEND_FAILED;
            mResult = result;
        }
        return result;
    }
    
    @Override
    protected int handleResponse(EasResponse response) throws IOException,
            CommandStatusException {
        int result = super.handleResponse(response);
        int status;
        switch (result) {
            case RESULT_IO_ERROR:
                status = SyncOutboxErrorManager.ERROR_IOERROR;
                break;
            case RESULT_SEND_FAILED:
                // The inherited mCommandStatus chooses the tracked code: transient errors become
                // the retry code, status 122 becomes the attachment code, and anything else
                // becomes the permanent code.
                if (CommandStatusException.CommandStatus.isTransientError(mCommandStatus)) {
                    status = SyncOutboxErrorManager.EAS_CMD_STATUS_RETRY_ERROR;
                } else if (mCommandStatus == 122) {
                    status = SyncOutboxErrorManager.EAS_CMD_STATUS_ATTACHMENT_EXCEEDED;
                } else {
                    status = SyncOutboxErrorManager.EAS_CMD_STATUS_PERMANENT_ERROR;
                }
                break;
            default:
                status = 0;
                break;
        }
        
        // A status of 0, used for every other result, means nothing is tracked and mResult stays
        // unchanged.
        if (status != 0) {
            SyncOutboxErrorManager.getInstance().trackErroredMessage(getAccountId(), true,
                    mMessageId, status);
            mResult = result;
        }

        return result;
    }
}
