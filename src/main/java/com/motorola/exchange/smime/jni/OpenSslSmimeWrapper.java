package com.motorola.exchange.smime.jni;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.mail.utils.LogUtils;
import com.motorola.emailcommon.smime.SmimeConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.util.ArrayList;

/**
 * The {@code OpenSslSmimeWrapper} is a wrapper
 * Class to call native method, to encrypt, decrypt, sign and verify the smime message.
 */
public class OpenSslSmimeWrapper {

    private static final String TAG = "OpenSSLSmimeWrapper";

    /**
     * Load the native library.
     */
    static {
        try {
            Log.i(TAG, "LoadSmimeLibrary");
            System.loadLibrary("openssl_mot_smime");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Exception while loading smime library");
        }
    }

    static SparseArray<String> sEncriptionAlgorithm = new SparseArray<String>();
    static SparseArray<String> sSigningAlgoritm  = new SparseArray<String>();
    static {
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_AES256,
                "-aes256");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_AES192,
                "-aes192");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_AES128,
                "-aes128");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_3DES,
                "-des3");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_DES,
                "-des");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_128,
                "-rc2-128");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_64,
                "-rc2-64");
        sEncriptionAlgorithm.put(SmimeConstants.REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_40,
                "-rc2-40");

        sSigningAlgoritm.put(SmimeConstants.REQUIRED_SIGNED_ALGORITHM_N_SHA2, "SHA512");
        sSigningAlgoritm.put(SmimeConstants.REQUIRED_SIGNED_ALGORITHM_N_SHA1, "SHA1");
        sSigningAlgoritm.put(SmimeConstants.REQUIRED_SIGNED_ALGORITHM_N_MD5, "MD5");
    }

    private static String GET_OPEN_SSL_KEY_METHOD_NAME;
    private static String GET_PKEY_CONTEXT_METHOD_NAME;

    static
    {
        GET_OPEN_SSL_KEY_METHOD_NAME = "getOpenSSLKey";
        GET_PKEY_CONTEXT_METHOD_NAME = "getPkeyContext";
    }

    /*
     * JNI call to the OpenSSL smime interface.
     * @param pKeyContext the openssl key context, or zero if no key is needed.
     * @param args the arguments for OpenSSLSmime interface.
     * @return zero on success or any other value for error.
     */
    public native static int smimeInterface(long pKeyContext, String args[]);

    /**
     * Encrypt File.
     *
     *   Encrypt OpenSSL command-->
     *   openssl smime -encrypt -in in.msg [-aes256|-des3|-rc2-128|...] -out out.msg certfiles
     *
     * @param bodyFile the path of the body file to encrypt
     * @param outFilePath the path of the encrypted file.
     * @param recipBasePath, the prefix name of the PEM recipient certificates.
     * @param recipientCertCnt the number of the recipients.
     * @param encryptAlgorithm the encryption algorithm.
     * @return zero on success and any other value on failure.
     */
    public static int encryptFile(String bodyFile, String outFilePath,
            String recipBasePath, int recipientCertCnt, int encryptAlgorithm) {
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("-smime");
        argList.add("-encrypt");
        argList.add("-in");
        argList.add(bodyFile);
        String encryptAlg = sEncriptionAlgorithm.get(encryptAlgorithm);
        if (encryptAlg != null) {
            argList.add(encryptAlg);
        }

        argList.add("-out");
        argList.add(outFilePath);
        for (int i = 0; i < recipientCertCnt; i++)
        {
                argList.add(recipBasePath + i);
        }

        String args[] = new String[argList.size()];
        args = argList.toArray(args);
        return smimeInterface(0, args);
    }

    /**
     * Decrypt File.
     *
     * Decrypt OpenSSL command-->
     *   openssl smime -decrypt -in in.enc -out out.txt -recip <cert>
     *
     * @param bodyFile the path of the encrypted body file.
     * @param outFilePath the path of the decrypted output file.
     * @param recipFile, the PEM recipient certificate file.
     * @param privateKey key to get pKeyContext for decryption
     * @return zero on success and any other value on failure.
     */
    public static int decryptFile(String bodyFile, String outFilePath,
                String recipFile, PrivateKey privateKey) {
        long pKey = getPKeyContext(privateKey);
        if (pKey == 0) {
            return SmimeConstants.SMIME_NO_PRIVATE_KEY;
        }
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("-smime");
        argList.add("-decrypt");
        argList.add("-in");
        argList.add(bodyFile);
        argList.add("-out");
        argList.add(outFilePath);

        argList.add("-recip");
        argList.add(recipFile);
        String args[] = new String[argList.size()];
        args = argList.toArray(args);

        return smimeInterface(pKey, args);
    }

    /**
     * Sign the message.
     *
     *   openssl smime -sign -in squirrel.txt -out squirrel_sign.txt -signer <cert>
     *
     * @param bodyFile the path of body file.
     * @param outFilePath the path of the signed file.
     * @param certPath the path of the certificate.
     * @param digest_type the digest type.
     * @param privateKey key to get pKeyContext for signing
     * @return zero on success and any other value on failure.
     */
    public static int signMessage(String bodyFile, String outFilePath,
            String certPath, int digest_type, PrivateKey privateKey) {
        long pKey = getPKeyContext(privateKey);
        if (pKey == 0) {
            return SmimeConstants.SMIME_NO_PRIVATE_KEY;
        }

        ArrayList<String> argList = new ArrayList<String>();
        argList.add("-smime");
        argList.add("-sign");
        argList.add("-in");
        argList.add(bodyFile);
        argList.add("-out");
        argList.add(outFilePath);
        argList.add("-signer");
        argList.add(certPath);
        String digest = sSigningAlgoritm.get(digest_type);
        if (digest != null) {
            argList.add("-md");
            argList.add(digest);
        }
        String args[] = new String[argList.size()];
        args = argList.toArray(args);

        return smimeInterface(pKey, args);
    }

    /**
     * Verify the message.
     *
     *   openssl smime -verify -noverify -in signedPortion.msg -out original_message.msg
     *     -signer signer_cert_file
     *
     * @param bodyFile the signed file.
     * @param outFilePath the verified output file.
     * @param outSignaturePath the signature verification certificate.
     * @return zero on success and any other value on failure.
     */
    public static int verifyMessage(String bodyFile, String outFilePath,
            String outSignaturePath) {
        ArrayList<String> argList = new ArrayList<String>();
        argList.add("-smime");
        argList.add("-verify");
        argList.add("-noverify");
        argList.add("-in");
        argList.add(bodyFile);
        argList.add("-out");
        argList.add(outFilePath);
        if (!TextUtils.isEmpty(outSignaturePath)) {
            argList.add("-signer");
            argList.add(outSignaturePath);
        }
        String args[] = new String[argList.size()];
        args = argList.toArray(args);

        return smimeInterface(0, args);
    }

    /**
     * Gets the openssl Pkeycontext object, this context is required to be used
     * for sign and decrypt operation.
     * @return openssl Pkeycontext for the key
     */
    public static long getPKeyContext(PrivateKey privateKey) {
        Method method;
        long pKeyContext = 0;
        try {
            method = privateKey.getClass().getMethod(GET_OPEN_SSL_KEY_METHOD_NAME);
            Object openSSLKey = method.invoke(privateKey);
            method = openSSLKey.getClass().getMethod(GET_PKEY_CONTEXT_METHOD_NAME);
            Object pkeyContextObject = method.invoke(openSSLKey);
            pKeyContext = (Long) pkeyContextObject;
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, "NoSuchMethodException getOpenSSLKey/getPkeyContext");
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, "InvocationTargetException");
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, "IllegalAccessException");
        }
        return pKeyContext;
    }
}
