/*
 * Sends the ActiveSync ResolveRecipients command for a list of addresses and turns the reply into
 * a ResolveRecipients object. resolveRecipients stores the list in mRecipeints and calls the
 * inherited performOperation, which drives the overrides here. getCommand names the command, and
 * getRequestEntity writes one To element per address plus options asking for full certificates.
 * handleResponse parses the reply with EasResolveRecipientsParser into mResolveRecipients. That
 * field is shared between handleResponse and resolveRecipients, and the caller receives it only
 * when performOperation returns a non-negative value; otherwise it gets null. Both the input list
 * and the result live in instance fields, so one instance holds the state of one call at a time.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.service.EasServerConnection;
import com.motorola.exchange.adapter.Recipient;
import com.motorola.exchange.adapter.ResolveRecipients;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * Performs EAS resolve recipient operation.
 */
public class EasResolveRecipientsOperation extends EasOperation {

    /**
     * Codes for the CertificateRetrieval option; only RETRIEVE_FULL_CERTICATES is sent by this
     * class.
     */
    private static final String NO_CERTICATES = "1";
    private static final String RETRIEVE_FULL_CERTICATES = "2";
    private static final String RETRIEVE_MINI_CERTICATES = "3";

    /**
     * Set by resolveRecipients before the operation runs. It is read when the request is built,
     * both for the To elements and for the MaxCertificates value.
     */
    private List<String> mRecipeints;
    /**
     * Reset to null at the start of each resolveRecipients call and filled by handleResponse from
     * the parser.
     */
    private ResolveRecipients mResolveRecipients;

    /**
     * @param context context of the application
     * @param accountId account id
     */
    public EasResolveRecipientsOperation(Context context, long accountId) {
        super(context, accountId);
    }

    /**
     * @param context context of the application
     * @param account account object
     * @param svrConn server connection object
     */
    public EasResolveRecipientsOperation(Context context, Account account,
            EasServerConnection svrConn) {
        super(context, account, svrConn);
    }

    /**
     * @param context context of the application
     * @param account account object
     * @param hostAuth host authentication object
     */
    public EasResolveRecipientsOperation(Context context, Account account,
            HostAuth hostAuth) {
        super(context, account, hostAuth);
    }

    /**
     * @param context context of the application
     * @param account account object
     */
    public EasResolveRecipientsOperation(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected String getCommand() {
        return "ResolveRecipients";
    }

    /**
     * Writes one To element per list entry in list order, so a duplicate address is sent twice. It
     * returns the same serializer so the caller can keep chaining.
     */
    private Serializer addToElements(Serializer s) throws IOException {
        for (String to : mRecipeints) {
            s.start(Tags.RECIPIENTS_TO) // To
             .text(to)
            .end();
        }
        return s;
    }

    /**
     * The request format is below
     * <p/>
     * <Request>
     * <ResolveRecipients>
     * <To></To>
     * <To></To>
     * <Options>
     * <CertificateRetrieval></CertificateRetrieval>
     * <MaxAmbiguousRecipients></MaxAmbiguousRecipients>
     * <MaxCertificates></MaxCertificates>
     * </Options>
     * </ResolveRecipients>
     * </Request>
     * <p/>
     */
    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {

        // An empty request is refused with a MessageInvalidException whose message reads
        // "ResolveRecipients: No recipients".
        if (mRecipeints == null || mRecipeints.isEmpty()) {
            throw new MessageInvalidException(getCommand() + ": No recipients");
        }

        final Serializer s = new Serializer();
        // The root is opened separately because addToElements must write its To elements inside
        // it, before Options.
        s.start(Tags.RECIPIENTS_RESOLVE_RECIPIENTS); // ResolveRecipients
        // No ambiguous matches are requested (MaxAmbiguousRecipients 0), and MaxCertificates
        // equals the recipient count, e.g. three addresses send "3". The final end closes
        // ResolveRecipients.
        addToElements(s)
            .start(Tags.RECIPIENTS_OPTIONS) // Options
                .start(Tags.RECIPIENTS_CERTIFICATE_RETRIEVAL) // CertificateRetrieval
                    .text(RETRIEVE_FULL_CERTICATES)
                .end()
                .start(Tags.RECIPIENTS_MAX_AMBIGUOUS_RECIPIENTS) // MaxAmbiguousRecipients
                    .text("0")
                .end()
                .start(Tags.RECIPIENTS_MAX_CERTIFICATES) // MaxCertificates
                    .text(String.valueOf(mRecipeints.size()))
                .end()
            .end()
        .end()
        .done();
        return makeEntity(s);
    }

    /**
     * Parses a ResolveRecipients reply at most once; getResolveRecipients triggers the parse
     * lazily and returns the collected result.
     */
    private static class EasResolveRecipientsParser extends Parser {
        /**
         * Set at the start of parse, so a second getResolveRecipients call after a failed parse
         * does not parse again and returns null.
         */
        private boolean mIsParserInvoked = false;
        private ResolveRecipients mResolveRecipients;

        public EasResolveRecipientsParser(InputStream in) throws IOException {
            super(in);
        }

        /**
         * A fresh ResolveRecipients is created before parsing because parse writes into it. On
         * IOException or EasException the partial result is dropped to null and the exception is
         * rethrown.
         */
        public ResolveRecipients getResolveRecipients() throws IOException, EasException {
            if (!mIsParserInvoked) {
                // Create the object
                mResolveRecipients = new ResolveRecipients();
                try {
                    parse();
                } catch (IOException e) {
                    mResolveRecipients = null;
                    throw e;
                } catch (EasException e) {
                    mResolveRecipients = null;
                    throw e;
                }
            }
            return mResolveRecipients;
        }

        @Override
        public boolean parse() throws IOException, EasException {
            mIsParserInvoked = true;
            // A root other than ResolveRecipients fails with a plain EasException.
            if (nextTag(START_DOCUMENT) != Tags.RECIPIENTS_RESOLVE_RECIPIENTS) { // ResolveRecipients
                throw new EasException();
            }

            // A top-level Status sets the overall status, and a repeated one overwrites it. Each
            // Response becomes one Recipient appended in reply order.
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                if (tag == Tags.RECIPIENTS_STATUS) { // Status
                    mResolveRecipients.setStatus(getValueInt());
                } else if (tag == Tags.RECIPIENTS_RESPONSE) { // Response
                    Recipient recipient = parseRecipient();
                    mResolveRecipients.addRecipient(recipient);
                } else {
                    skipTag();
                }
            }
            return true;
        }

        /**
         * Consumes one Response element up to its end tag. Recipient data can arrive directly (To,
         * Status) or nested as Response, then Recipient, then Certificates, with each level read
         * until its own end tag.
         */
        private Recipient parseRecipient() throws IOException {
            Recipient recipient = new Recipient();
            while (nextTag(Tags.RECIPIENTS_RESPONSE) != END) { // Response
                switch (tag) {
                    case Tags.RECIPIENTS_STATUS: // Status
                        recipient.setStatus(getValueInt());
                        break;
                    case Tags.RECIPIENTS_RECIPIENT: // Recipient
                        while (nextTag(Tags.RECIPIENTS_RECIPIENT) != END) {
                            switch (tag) {
                                case Tags.RECIPIENTS_TYPE: // Type
                                    recipient.setType(getValueInt());
                                    break;
                                case Tags.RECIPIENTS_DISPLAY_NAME: // DisplayName
                                    recipient.setDisplayName(getValue());
                                    break;
                                case Tags.RECIPIENTS_EMAIL_ADDRESS: // EmailAddress
                                    recipient.setEmailAddress(getValue());
                                    break;
                                case Tags.RECIPIENTS_CERTIFICATES: // Certificates
                                    // Inside Certificates, Status becomes the certificate status
                                    // and each Certificate text is appended. MiniCertificate is
                                    // read as raw bytes, and the two counts are stored as
                                    // integers.
                                    while (nextTag(Tags.RECIPIENTS_CERTIFICATES) != END) {
                                        switch (tag) {
                                            case Tags.RECIPIENTS_STATUS: // Status
                                                recipient.setCertificateStatus(getValueInt());
                                                break;
                                            case Tags.RECIPIENTS_CERTIFICATE: // Certificate
                                                recipient.addCertificate(getValue());
                                                break;
                                            case Tags.RECIPIENTS_MINI_CERTIFICATE: // MiniCertificate
                                                recipient.setMiniCertificate(getValueBytes());
                                                break;
                                            case Tags.RECIPIENTS_RECIPIENT_COUNT: // RecipientCount
                                                recipient.setCertRecipientCount(getValueInt());
                                                break;
                                            case Tags.RECIPIENTS_CERTIFICATE_COUNT: // CertificateCount
                                                recipient.setCertificateCount(getValueInt());
                                                break;
                                            default:
                                                skipTag();
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    skipTag();
                                    break;
                            }
                        }
                        break;
                    // To and EmailAddress both set the email address, so whichever appears later
                    // in the Response wins.
                    case Tags.RECIPIENTS_TO: // To
                        recipient.setEmailAddress(getValue());
                        break;
                    // The value is still read so the parser moves past this element.
                    case Tags.RECIPIENTS_RECIPIENT_COUNT: // RecipientCount, read and ignored
                        getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }
            return recipient;
        }
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        // A parse failure is rethrown as IOException wrapping the EasException. Any overall status
        // other than ResolveRecipients.STATUS_SUCCESS is thrown as CommandStatusException carrying
        // that status.
        EasResolveRecipientsParser parser = new EasResolveRecipientsParser(response.getInputStream());
        int commandStatus = 0;
        try {
            mResolveRecipients = parser.getResolveRecipients();
        } catch (EasException e) {
            throw new IOException(e);
        }
        commandStatus = mResolveRecipients.getStatus();
        if (commandStatus != ResolveRecipients.STATUS_SUCCESS) {
            throw new CommandStatusException(commandStatus);
        }
        return commandStatus;
    }

    /**
     * The caller of this API has to check for null before accessing any fields of the response
     * <p/>
     * A sample response is below:
     * <p/>
     * <?xml version="1.0" encoding="utf-8"?>
     * <ResolveRecipients xmlns="ResolveRecipients:">
     * <Status>1</Status>
     * <Response>
     * <To>&lt;To&gt;</To>
     * <Status>1</Status>
     * <RecipientCount>1</RecipientCount>
     * <RecipientCertificate>
     * -----BEGIN CERTIFICATE-----
     * Certificate_data
     * -----END CERTIFICATE-----
     * </RecipientCertificate>
     * </Response>
     * </ResolveRecipients>
     *
     * @param recipients List of recpeipents
     * @return ResolveRecipients object, or null on failure
     */
    public ResolveRecipients resolveRecipients(List<String> recipients) {
        // A null or empty list returns null without contacting the server.
        ResolveRecipients result = null;
        if (recipients != null && recipients.size() != 0) {
            mResolveRecipients = null;
            mRecipeints = recipients;
            // Only a non-negative result from performOperation hands back the parsed object; any
            // negative result leaves the return value null.
            if (performOperation() >= 0) {
                result = mResolveRecipients;
            }
        }

        return result;
    }
}
