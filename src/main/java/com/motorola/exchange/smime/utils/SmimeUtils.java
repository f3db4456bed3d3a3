package com.motorola.exchange.smime.utils;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Base64;

import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.utils.LogUtils;
import com.motorola.emailcommon.SyncOutboxErrorManager;
import com.motorola.exchange.adapter.Recipient;
import com.motorola.exchange.adapter.ResolveRecipients;
import com.motorola.exchange.eas.EasResolveRecipientsOperation;
import com.motorola.exchange.eas.EasValidateCert;
import com.motorola.exchange.eas.EasValidateCertOperation;
import com.motorola.exchange.smime.jni.OpenSslSmimeWrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The {@code SmimeUtils} class offer the functionality about Smime.
 */
public class SmimeUtils {

    private static final int ERROR = -1;
    private static final int SUCCESS = 1;

    private static final String GET_METHOD_CONVERT_PEM = "convertToPem";

    private static String CLASS_CREDENTIALS = "android.security.Credentials";

    private static final String TAG = "SmimeUtils";

    /**
     * {@code SmimeException} is Smime exception thrown by Smime framework.
     * The exception give the error code when the encrypt/sign
     * operation fails, there can be three type of exceptions.
     * 1->> GENERIC_SMIME_ERROR: exception while encrypt/sign message
     * 2-->>RESOLVE_RECIPIENTS_ERROR : in case resolving the recipients fails.
     * 3-->> INVALID_CERTIFICATE: in case of invalid certificate operation fails.
     */
    public static class SmimeException extends Exception {

        /**
         * error code for generic smime error, for following cases.
         * not able to sign the message.
         * not able to encrypt the message.
         * not able to decrypt the message.
         */
        public static final int GENERIC_SMIME_ERROR = 100;

        /**
         * error code for cases, when the resolve recipient error occurs,
         * following are the cases.
         * resolve recipient do not return certificate for some/all user in the command.
         */
        public static final int RESOLVE_RECIPIENT_ERROR = 101;

        /**
         * error code for cases, when the smime api gets invalid certificate in following cases.
         * the SMIME addon can not read the certificate for encrypt, signin, decrypt operation
         * cert expired for encrypt, signin, decrypt operation
         * EAS error for the certificate.
         *
         */
        public static final int INVALID_CERTIFICATE_ERROR = 102;

        int mExceptionType = GENERIC_SMIME_ERROR;

        /**
         * Constructor for SMIME exception
         * @param message the message for the caller
         * @param messageType the error code associated with the exception.
         */
        public SmimeException(String message, int messageType) {
            super(message);
            this.mExceptionType = messageType;
        }

        /**
         * Gets the exception type.
         * @return the error code of the smime exception
         */
        int getExceptionType() {
            return mExceptionType;
        }
    }

    /**
     * Write to output stream message, it writes the encrypted and
     * signed the message with the help of native layer.
     * @throws MessagingException
     * @throws IOException
     */
    public static void writeTo(Context context, EmailContent.Message msg, OutputStream fileOutputStream,
            boolean smartSend, boolean sendBcc, List<EmailContent.Attachment> requiredAtts)
            throws MessagingException, IOException {

        boolean signMsg = ((msg.mSmimeFlags & 4) != 0);
        boolean encryptMsg = ((msg.mSmimeFlags & 8) != 0);

        // If the sign or encrypt flags are not set, no need to go for SMIME
        if (!(signMsg || encryptMsg)) {
            Rfc822Output.writeTo(context, msg, fileOutputStream, smartSend, sendBcc,
                    requiredAtts);
            return;
        }
        Account account = Account.getAccountForMessageId(context, msg.mId);

        File body_out_file = null;
        File out_sign = null;
        File out_encrypt = null;
        File cacheDir = context.getCacheDir();

        try {
            //create the temp file to write the body
            body_out_file = File.createTempFile("eas_", "out_body_tmp", cacheDir);

            FileOutputStream fileBOutputStream = new FileOutputStream(body_out_file);
            try {
                // case only body is written to the OutputStream
                Rfc822Output.writeTo(context, msg, fileBOutputStream, smartSend, sendBcc,
                        requiredAtts, Rfc822Output.WRITE_BODY);
            } finally {
                fileBOutputStream.close();
            }
        } catch (IOException e) {
            deleteTmpFiles(body_out_file);
            // rethrow the exception to caller
            throw new MessagingException(MessagingException.IOERROR, "IOException");
        }

        // do the sign operation.
        if (signMsg) {
            try {
                out_sign = File.createTempFile("eas_", "out_sign", cacheDir);
                signMsg(context, account, msg, body_out_file, out_sign);
                LogUtils.i(TAG, "Signing success");
                deleteTmpFiles(body_out_file);
                // Signed message shall become the input for encryption operation
                body_out_file = out_sign;
            } catch (SmimeException e) {
                LogUtils.e(TAG,
                        "Error while creating the sign message, errorCode ="
                                + e.getExceptionType());
                deleteTmpFiles(body_out_file, out_sign);
                // rethrow the exception to caller
                throw new MessagingException("Sign Message Error");
            }
        }

        // Do the encryption operation
        if (encryptMsg) {
            try {
                out_encrypt = File.createTempFile("eas_", "out_encrypt", cacheDir);
                encryptMsg(account, context, msg, body_out_file, out_encrypt);

                LogUtils.i(TAG, "Encrypt Success");
                deleteTmpFiles(body_out_file);
                // encrypted message is the final message,
                // input for writing header when smime operations are involved.
                body_out_file = out_encrypt;
            } catch (SmimeException e) {
                LogUtils
                        .e(TAG, "Error while encrypting the message, ErrorCode ="
                                + e.getExceptionType());

                deleteTmpFiles(body_out_file, out_encrypt);
                // rethrow the exception to caller
                throw new MessagingException("Error encrypting the message");
            }
        }

        // stitch up the header and body (as received from CORE layer)
        BufferedReader in = null;
        try {
            OutputStream stream = new BufferedOutputStream(fileOutputStream, 1024);
            Writer writer = new OutputStreamWriter(stream);
            //write the header to the output stream
            Rfc822Output.writeTo(context, msg, stream, smartSend, sendBcc, requiredAtts,
                    Rfc822Output.WRITE_HEADER);
            stream.flush();
            // write the body from the body_out stream
            in = new BufferedReader(new FileReader(body_out_file));
            IOUtils.copy(in, writer);
            writer.flush();
            fileOutputStream.flush();
            deleteTmpFiles(body_out_file);

        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while stitching header and body");
            deleteTmpFiles(body_out_file);
            throw new MessagingException("Exception while adding body");
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private static void deleteTmpFiles(File... files) {
        if (files != null)
        {
            for (File file : files)
            {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    private static void encryptMsg(Account account, Context context, EmailContent.Message msg,
            File in_file, File out_file) throws IOException, SmimeException {

        int encryptAlgorithm = account.mEncryptionAlgorithm;
        File cacheDir = context.getCacheDir();
        String cachePath = cacheDir.getAbsolutePath();
        String recipBasePath = cachePath + "/recipientCert";

        int count = resolveRecipients(context, account.getId(), msg, recipBasePath);

        int ret = OpenSslSmimeWrapper.encryptFile(in_file.getAbsolutePath(),
                out_file.getAbsolutePath(), recipBasePath, count, encryptAlgorithm);

        for (int i = 0; i < count; i++) {
            // Now we can delete the recipient certificate files
            File file = new File(recipBasePath + i);
            deleteTmpFiles(file);
        }

        if (ret != 0) {
            // throw the smime exception to caller
            throw new SmimeException("Encrypt operation failed", ret);
        }
    }

    private static int resolveRecipients(Context context, long accountId, EmailContent.Message msg,
            String recipBasePath) throws IOException, SmimeException {
        ArrayList<String> addressList = new ArrayList<String>();
        Address[] toAdrList = Address.fromHeader(msg.mTo);
        // fill the to address list
        for (Address toAdr : toAdrList) {
            addressList.add(toAdr.getAddress());
        }
        Address[] ccAdrList = Address.fromHeader(msg.mCc);
        // fill the cc address list
        for (Address adr : ccAdrList) {
            addressList.add(adr.getAddress());
        }
        Address[] bccAdrList = Address.fromHeader(msg.mBcc);
        // fill the bcc address list
        for (Address adr : bccAdrList) {
            addressList.add(adr.getAddress());
        }
        Address[] fromAdrList = Address.fromHeader(msg.mFrom);
        // from address also need to be sent for resolve recipients and get certificate
        for (Address adr : fromAdrList) {
            addressList.add(adr.getAddress());
        }

        // call for resolveRecipients
        EasResolveRecipientsOperation resolveRecipientsOperation =
                new EasResolveRecipientsOperation(context, msg.mAccountKey);
        ResolveRecipients recipients = resolveRecipientsOperation.resolveRecipients(addressList);
        if (recipients.getStatus() != SUCCESS) {
            LogUtils.e(TAG,
                    "Error with resolve recipients, count ="
                            + recipients.getRecipientCount());
            // throw the smime exception to caller
            throw new SmimeException("ResolveRecipients exception",
                    SmimeException.GENERIC_SMIME_ERROR);
        }
        int recipCounter = 0;
        boolean isRecipientResovled = true;

        ArrayList<String> recipResList = new ArrayList<String>();

        ArrayList<Address> failedRecipList = new ArrayList<Address>();

        // Loop over all resolve recipients for valid certificates,
        // writing each resolved recipient's certificates into a PEM file
        for (Recipient recip : recipients.getRecipients()) {
            if ((SUCCESS != recip.getStatus()) ||
                    (SUCCESS != recip.getCertificateStatus())) {
                isRecipientResovled = false;
                // populate list of failed recips
                failedRecipList.add(new Address(recip.getEmailAddress()));
                LogUtils.e(TAG, " Failed to resolve the receip for " + recip.getEmailAddress());
                // continue with remaining recipients
                continue;
            }
            // continue adding resolved recipients
            recipResList.add(recip.getEmailAddress());

            // dont store the certs if the previous resolve receipients have failed
            if (isRecipientResovled) {
                String recipFile = recipBasePath + recipCounter;
                BufferedOutputStream out = null;
                try {
                    out =  new BufferedOutputStream(new FileOutputStream(recipFile));
                } catch (Exception e) {
                    throw new SmimeException("Exception while writing the PEM data",
                    SmimeException.GENERIC_SMIME_ERROR);
                }
                try {
                    List<String> certificateLists = recip.getCertificates();
                    for (String cert : certificateLists) {

                         makePemByCertificate(out, cert);
                    }
                } catch (Exception e) {
                    throw new SmimeException("Exception while writing the PEM data",
                    SmimeException.GENERIC_SMIME_ERROR);
                } finally {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
                recipCounter++;
            }
        }
        if (!isRecipientResovled) {
            for (int i = 0; i < recipCounter; i++) {
                // error occurred while resolving recipients
                // Now we can delete the recipient certificate files
                File file = new File(recipBasePath + i);
                deleteTmpFiles(file);
            }

            // mark the message as having invalid recipients and as erroneous
            msg.mSmimeFlags |= 0x2000;
            msg.mSmimeFlags |= 0x1000;
            // put the failed receipients in the message
            msg.mInvalidRecip = Address.toHeader(failedRecipList
                    .toArray(new Address[failedRecipList.size()]));
            msg.save(context);

            // Inform SyncOutboxError manager to update app notifications
            SyncOutboxErrorManager errorManager = SyncOutboxErrorManager.getInstance();
            errorManager.trackErroredMessage(accountId, true, msg.mId,
                    SyncOutboxErrorManager.SMIME_RESOLVE_RECIPIENT_ERROR);
            errorManager.processOutboxSyncError(context, accountId);

            // throw the smime exception to caller
            throw new SmimeException("ResolveRecipient exception",
                    SmimeException.RESOLVE_RECIPIENT_ERROR);
        }
        return recipCounter;
    }

    private static void signMsg(Context context, Account account, EmailContent.Message msg, File inFile,
            File outFile) throws SmimeException {
        final String certAlias = account.mCertAlias;

        validateCertificate(context, msg, account);

        File certFilePath = null;

        try {
            File cacheDir = context.getCacheDir();
            int digestType = account.mSignAlgorithm;
            certFilePath = File.createTempFile("eas_","certFile" , cacheDir);

            PrivateKey pKey = getPrivateKey(context, certAlias);

            convertCertChainIntoPEMFormat(context, certAlias, certFilePath.getAbsolutePath());

            int ret = OpenSslSmimeWrapper.signMessage(inFile.getAbsolutePath(),
                    outFile.getAbsolutePath(), certFilePath.getAbsolutePath(),digestType, pKey);

            if (ret != 0) {
                LogUtils.e(TAG, "Error signing the message");
                // throw the smime exception to caller
                throw new SmimeException("Error signing the message", ret);
            } else {
                LogUtils.i(TAG, "Signing success");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Error signing the message");
            // throw the smime exception to caller
            throw new SmimeException("Error signing the message", SmimeException.GENERIC_SMIME_ERROR);
        } finally {
            deleteTmpFiles(certFilePath);
        }
    }

    private static void validateCertificate(Context context, EmailContent.Message msg, Account account)
            throws SmimeException {
        int status = EasValidateCert.STATUS_UNKNOWN;
        try {
            long accountId = account.getId();
            X509Certificate[] certs = KeyChain.getCertificateChain(
                    context, account.mCertAlias);
            List<String> certList = new ArrayList<String>();
            try {
                for (X509Certificate cert : certs) {
                    certList.add(new String(Base64.encode(cert.getEncoded(), Base64.DEFAULT)));
                }
            } catch (CertificateEncodingException e) {
                // stop collecting certificates on an encoding error
            }
            EasValidateCertOperation operation =
                    EasValidateCertOperation.getNewInstance(context, accountId);
            status = operation.validateCertificate(null, certList);

            if (status == EasValidateCert.STATUS_EXPIRED) {
                // certificate expired
                msg.mSmimeFlags |= 0x4000;
            } else if (status != EasValidateCert.STATUS_SUCCESS) {
                // certificate invalid
                msg.mSmimeFlags |= 0x8000;
            }

            if (status == EasValidateCert.STATUS_SUCCESS){
                return;
            }
        } catch (Exception e) {
            // error occurred for validating the certificate.
            // can not use the certificate.
            msg.mSmimeFlags |= 0x8000;
        } finally {
            if (status != EasValidateCert.STATUS_SUCCESS) {
                // mark the message as erroneous
                msg.mSmimeFlags |= 0x1000;
                msg.save(context);

                // Inform SyncOutboxError manager to update app notifications
                SyncOutboxErrorManager errorManager = SyncOutboxErrorManager.getInstance();
                errorManager.trackErroredMessage(account.getId(), true, msg.mId,
                        101);
                errorManager.processOutboxSyncError(context, account.getId());

                // throw the smime exception to caller
                throw new SmimeException("Invalid Certificate",
                        SmimeException.INVALID_CERTIFICATE_ERROR);
            }
        }
    }

    /**
     * API to write a base64 encoded PEM certificate chain to a file.
     * @param context
     * @param alias the alias of the certificate chain
     * @param outPath the path of the PEM file to write
     * @throws KeyChainException
     * @throws InterruptedException
     */
    public static void convertCertChainIntoPEMFormat(Context context, String alias, String outPath)
            throws KeyChainException, InterruptedException, IOException {
        Certificate[] chain = KeyChain.getCertificateChain(context, alias);
        convertToPem(chain, outPath);
    }

    /**
     * Helper to convert certificates into a base64 encoded PEM file.
     * @param certificates the certificates to convert
     * @param outPath the path of the PEM file to write
     * @throws IOException
     */
    public static void convertToPem(Certificate[] certificates, String outPath) throws IOException {
        BufferedOutputStream outStream = null;
        try {
            Class<?> credentials = Class.forName(CLASS_CREDENTIALS);
            Method convertPEM = credentials.getMethod(GET_METHOD_CONVERT_PEM,
            new Class<?>[] { Certificate[].class });
            byte[] array = (byte[]) convertPEM.invoke(null,
            new Object[] { certificates });

            outStream = new BufferedOutputStream(new FileOutputStream(outPath));
            IOUtils.write(array, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while converting to PEM file");
            if (outStream != null) {
                outStream.flush();
                outStream.close();
            }
        }
    }

    /**
     * Get private key form Key manager store.
     * @param context
     * @param alias
     * @return the private key, or null on error
     */
    public static PrivateKey getPrivateKey(Context context, String alias) {
        PrivateKey privateKey = null;
        try {
            privateKey = KeyChain.getPrivateKey(context, alias);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception while getting privateKey");
        }
        return privateKey;
    }

    /**
     * Validate whether key has pkey context for smime operations.
     * @param privateKey
     * @return true if the key has a non-zero pkey context
     */
    public static boolean hasValidPkeyContext(PrivateKey privateKey) {
        long pKeyContext = 0;
        if (privateKey != null) {
            pKeyContext = OpenSslSmimeWrapper.getPKeyContext(privateKey);
        }
        return (pKeyContext != 0);
    }

    /**
     * Write the PEM format to stream.
     * @param out
     * @param rawCert
     * @throws IOException
     */
    public static void makePemByCertificate(BufferedOutputStream out, String rawCert)
            throws IOException {
        IOUtils.write("-----BEGIN CERTIFICATE-----", out);
        IOUtils.write("\n", out);
        for (int i = 0; i < rawCert.length(); i++) {
            int end = i + 64;
            if (end > rawCert.length() - 1) {
                end = rawCert.length();
            }
            CharSequence base64line = rawCert.subSequence(i, end);
            i += 64 - 1;
            IOUtils.write(base64line.toString(), out);
            IOUtils.write("\n", out);
        }
        IOUtils.write("-----END CERTIFICATE-----\n", out);
    }
}
