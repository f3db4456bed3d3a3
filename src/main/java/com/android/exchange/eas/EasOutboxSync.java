/*
 * Sends one stored message through SendMail and removes it from the outbox once the server accepts
 * it. getRequestEntity writes the message's MIME and then either sends those bytes as they are or
 * wraps them in a ComposeMail body. It chooses through isWbxml, as getRequestQuery and
 * getRequestContentType do, so URL, content type and body always agree. handleResponse turns the
 * reply's Status into a result, and performOperation deletes the message only on RESULT_OK.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.motorola.exchange.smime.utils.SmimeUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one outbox message with SendMail: its MIME (signed or encrypted when the message asks)
 * in a ComposeMail body from protocol 14, as the raw message/rfc822 body before; the server keeps
 * a copy in Sent Items. A sent message leaves the outbox.
 */
public class EasOutboxSync extends EasOperation {
    public static final int RESULT_OK = 1;
    /** The reply could not be read. */
    public static final int RESULT_IO_ERROR = -100;
    /** The server refused the message; mCommandStatus holds its Status. */
    public static final int RESULT_SEND_FAILED = -102;

    private final EmailContent.Message mMessage;
    private final boolean mUseSmartForward;
    /**
     * Set whenever the reply's Status is not 1, both for RESULT_SEND_FAILED and just before a
     * CommandStatusException is thrown.
     */
    protected int mCommandStatus;

    public EasOutboxSync(Context context, Account account, EmailContent.Message message,
            boolean useSmartForward) {
        super(context, account);
        mMessage = message;
        mUseSmartForward = useSmartForward;
    }

    @Override
    protected String getCommand() {
        return "SendMail";
    }

    private boolean isWbxml() {
        // Example: protocol 12.1 gives false, so the raw MIME goes out with "&SaveInSent=T" in the
        // URL; 14.0 or later gives the ComposeMail body.
        return getProtocolVersion() >= 14.0;
    }

    @Override
    protected String getRequestQuery() {
        return isWbxml() ? null : "&SaveInSent=T";
    }

    @Override
    protected String getRequestContentType() {
        return isWbxml() ? WBXML_CONTENT_TYPE : "message/rfc822";
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        final ByteArrayOutputStream mime = new ByteArrayOutputStream();
        try {
            // A MessagingException while writing the MIME becomes MessageInvalidException, which
            // performOperation logs and turns into RESULT_OTHER_FAILURE.
            SmimeUtils.writeTo(mContext, mMessage, mime, mUseSmartForward, true, null);
        } catch (MessagingException e) {
            throw new MessageInvalidException(e.getMessage());
        }
        if (!isWbxml()) {
            return new ByteArrayEntity(mime.toByteArray());
        }
        final Serializer s = new Serializer();
        // The client id is "SendMail-" plus the message's row id, e.g. "SendMail-42" for message
        // 42.
        s.start(Tags.COMPOSE_SEND_MAIL)
                .data(Tags.COMPOSE_CLIENT_ID, "SendMail-" + mMessage.mId)
                .tag(Tags.COMPOSE_SAVE_IN_SENT_ITEMS)
                .start(Tags.COMPOSE_MIME).opaque(mime.toByteArray()).end()
                .end().done();
        return makeEntity(s);
    }

    /** An empty reply is success; else the SendMail Status says why the message was refused. */
    @Override
    protected int handleResponse(EasResponse response) throws IOException,
            CommandStatusException {
        final InputStream in = response.getInputStream();
        // Stays 1 when the reply has no Status element, which counts as success.
        int status = 1;
        try {
            final Parser p = new Parser(in) {
                @Override
                public boolean parse() {
                    return true;
                }
            };
            while (p.nextTag(Parser.START_DOCUMENT) != Parser.END_DOCUMENT) {
                if (p.tag == Tags.COMPOSE_STATUS) {
                    status = p.getValueInt();
                }
            }
        } catch (Parser.EmptyStreamException e) {
            // A reply with no content at all is also treated as success.
            status = 1;
        } catch (IOException e) {
            // Read failures return their own code here, so performOperation never reports them as
            // RESULT_NETWORK_PROBLEM.
            return RESULT_IO_ERROR;
        }
        if (status == 1) {
            return RESULT_OK;
        }
        mCommandStatus = status;
        // These two kinds are thrown so the base class maps them to RESULT_PROVISIONING_ERROR or
        // RESULT_FORBIDDEN.
        if (CommandStatusException.CommandStatus.isNeedsProvisioning(status)
                || CommandStatusException.CommandStatus.isDeniedAccess(status)) {
            throw new CommandStatusException(status);
        }
        return RESULT_SEND_FAILED;
    }

    @Override
    public int performOperation() {
        final int result = super.performOperation();
        // Any other result, failures included, leaves the message where it is.
        if (result == RESULT_OK) {
            EmailContent.delete(mContext, EmailContent.Message.CONTENT_URI, mMessage.mId);
        }
        return result;
    }
}
