/*
 * Sends the ActiveSync ValidateCert command for a certificate chain and a list of certificates and
 * reports the server's top-level status. validateCertificate stores both lists and runs the
 * inherited performOperation, which uses the overrides here. getRequestEntity writes the optional
 * CertificateChain and Certificates sections followed by a CheckCRL flag. handleResponse parses
 * the reply with ValidateCertParser and throws CommandStatusException unless the status equals
 * EasValidateCert.STATUS_SUCCESS. The constructors are protected, so callers outside the package
 * and subclasses create instances through getNewInstance.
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

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * Implements support for the Exchange ActiveSync ValidateCert command operation.
 */

public class EasValidateCertOperation extends EasOperation {

    /**
     * Top-level status from the last parsed reply.
     */
    private int mStatus;
    private List<String> mCertificateChain;
    private List<String> mCertificates;
    private boolean mCheckCrl;

    /**
     * Creates a new EasValidateCertOperation object.
     *
     * @param context the context this operation is running in
     * @param accountId the accountId this operation will be acting on
     */
    protected EasValidateCertOperation(Context context, long accountId) {
        super(context, accountId);
    }

    protected EasValidateCertOperation(Context context, Account account,
            EasServerConnection conn) {
        super(context, account, conn);
     }

    protected EasValidateCertOperation(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
    }

    protected EasValidateCertOperation(Context context, Account account) {
        super(context, account);
    }

    /**
     * Public factory, since every constructor is protected.
     */
    public static EasValidateCertOperation getNewInstance(Context context, long accountId) {
        return new EasValidateCertOperation(context, accountId);
    }

    @Override
    protected String getCommand() {
        return "ValidateCert";
    }

    /**
     * The whole CertificateChain section is left out when the list is null or empty, so no empty
     * element is sent. Entries are written in list order.
     */
    private Serializer addCertificateChains(Serializer s) throws IOException {
        if (mCertificateChain != null && mCertificateChain.size() > 0) {
            s.start(Tags.VALIDATE_CERTIFICATE_CHAIN); // CertificateChain
            for (String element : mCertificateChain) {
                s.start(Tags.VALIDATE_CERTIFICATE) // Certificate
                        .text(element)
                     .end();
            }
            s.end();
        }
        return s;
    }

    /**
     * Follows the same rule as the chain: Certificates is written only for a non-empty list.
     */
    private Serializer addCertificates(Serializer s) throws IOException {
        if (mCertificates != null && mCertificates.size() > 0) {
            s.start(Tags.VALIDATE_CERTIFICATES); // Certificates
            for (String certificate : mCertificates) {
                s.start(Tags.VALIDATE_CERTIFICATE) // Certificate
                .text(certificate)
                .end();
            }
            s.end();
        }
        return s;
    }

    /**
     * The request format is below
     *
     * <ValidateCert>
     *  <CertificateChain>
     *    <Certificate>base64 encoded certificate1</Certificate>
     *    <Certificate>base64 encoded certificate2</Certificate>
     *  </CertificateChain>
     *  <Certificates>
     *    <Certificate>base hex64 encoded certificate1</Certificate>
     *  </Certificates>
     *  <CheckCRL>1</CheckCRL>
     * </ValidateCert>
     */
    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {

        final Serializer s = new Serializer();

        // The helpers write inside this root. After CheckCRL, the first end closes CheckCRL and
        // the second closes ValidateCert.
        s.start(Tags.VALIDATE_VALIDATE_CERT); // ValidateCert

        addCertificateChains(s);
        addCertificates(s);

        // CheckCRL is "1" when mCheckCrl is true and "0" otherwise.
        s.start(Tags.VALIDATE_CHECK_CRL) // CheckCRL
            .text(mCheckCrl ? "1" : "0")
        .end()
        .end()
        .done();

        return makeEntity(s);
    }

    /**
     * A sample response is below
     *
     * <ValidateCert>
     *  <Status>1</Status>
     *    <Certificate>
     *     <Status>1</Status>
     *    </Certificate>
     * </ValidateCert>
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        // A parse failure is rethrown as IOException wrapping the EasException.
        final ValidateCertParser parser = new ValidateCertParser(response.getInputStream());
        try {
            mStatus = parser.getStatus();
        } catch (EasException e) {
            throw new IOException(e);
        }

        // Only status 1 returns normally; any other value, including 0 from a reply without
        // Status, becomes a CommandStatusException.
        if (mStatus != EasValidateCert.STATUS_SUCCESS) {
            throw new CommandStatusException(mStatus);
        }
        return mStatus;
    }

    /**
     * Reads the top-level Status from a ValidateCert reply, parsing once on demand through
     * getStatus.
     */
    private static class ValidateCertParser extends Parser {
        private boolean mIsParserInvoked;
        private int mStatus;

        public ValidateCertParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {
            mIsParserInvoked = true;
            if (nextTag(START_DOCUMENT) != Tags.VALIDATE_VALIDATE_CERT) { // ValidateCert
                throw new EasException();
            }

            // Only the top-level Status sets mStatus. Nested Certificate blocks are walked to
            // their end tag without changing it.
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                if (tag == Tags.VALIDATE_STATUS) { // Status
                    mStatus = getValueInt();
                } else if (tag == Tags.VALIDATE_CERTIFICATE) { // Certificate
                    while (nextTag(Tags.VALIDATE_CERTIFICATE) != END) {
                        switch (tag) {
                            case Tags.VALIDATE_STATUS: // Status
                                break;
                            default:
                                skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            return true;
        }

        /**
         * Parses on the first call only. If the reply carried no top-level Status, mStatus keeps
         * its default 0.
         */
        int getStatus() throws IOException, EasException {
            if (!mIsParserInvoked) {
                parse();
            }
            return mStatus;
        }
    }

    /**
     * Both lists are kept in fields for getRequestEntity, and the result of performOperation is
     * returned as is.
     */
    public int validateCertificate(List<String> certificateChain, List<String> certificates) {
        mCertificateChain = certificateChain;
        mCertificates = certificates;
        return performOperation();
    }
}
