/*
 * Encrypts strings with AES and writes them as "{policy}" followed by lowercase hex, and decrypts
 * them back. encrypt runs runCipher and hex-encodes the bytes. decryptBasedOnPolicy reads the
 * "{n}" prefix through quickDecryptBasedOnPolicy and falls back to the caller's policy when there
 * is none. It hands encrypted policies to decrypt, which hex-decodes, runs runCipher in decrypt
 * mode and cuts the text at the first zero byte. Policies 3 and 4 use CBC with a random IV stored
 * after the ciphertext, and other values use the provider's default "AES" transformation; checked
 * cipher errors are logged rather than thrown.
 */
package com.motorola.email.util;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SimpleEncryptUtil {
    private static final String DEFAULT_ALGORITHM = "AES";
    private static final String CBC_TRANSFORM = "AES/CBC/PKCS5PADDING";

    private static final String TAG = "SEUtil";

    private static final int ALGORITHM_LENGTH = 128; //AES supports 128, 192, 256

    /**
     * Policy codes written into the "{n}" prefix. runCipher gives 3 and 4 the CBC path and treats
     * 0, 1, 2 and any other value alike, while decryptBasedOnPolicy deciphers only 1, 3 and 4 and
     * returns the text as is for the rest.
     */
    public static final int STORE_CLEAR = 0;
    public static final int STORE_ENCRYPTED = 1;
    public static final int STORE_DUMMY = 2;
    public static final int STORE_CBC_ENCRYPTED = 3;
    public static final int STORE_CBC_ENCRYPTED_NOSYNC = 4;

    private static final int SPEC_LENGTH = 16; // 16 byte blocks (128 bits)

    /**
     * Key used by encrypt and decrypt whenever the caller passes null.
     */
    private static final byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Returns null unless text starts with "{", has at least one character before the first "}",
     * and that part parses as an int; for "{3}a1b2" it parses policy 3 and deciphers "a1b2" under
     * it. A prefix such as "{x}" fails parseInt and is logged, and the null return sends the
     * caller to its own policy with the whole text.
     */
    private static final String quickDecryptBasedOnPolicy(String text, byte[] key) {
        int policy = -1;

        if (!TextUtils.isEmpty(text) && text.charAt(0) == '{') { // formatted for speed!

            int formatEnd = -1;
            try {
                formatEnd = text.indexOf('}', 1);

                // formatEnd > 1 rejects "{}" and the -1 from a missing brace.
                if ((formatEnd > 1) && text.length() > formatEnd) {
                    policy = Integer.parseInt(text.substring(1, formatEnd));
                    text = text.substring(formatEnd + 1);
                }
            } catch (Exception e) {
                Log.w(TAG, "Not formatted for speed");
            }

            if (policy > -1) {
                // Passing quick as false keeps the private overload from calling back into this
                // method.
                return decryptBasedOnPolicy(policy, text, key, false);
            }
        }
        return null;
    }

    /**
     * Returns null for null input, otherwise the "{policy}" prefix with the hex appended only when
     * runCipher returned bytes. For example, policy 3 and a 5-byte string give 16 padded cipher
     * bytes plus 16 IV bytes, so "{3}" followed by 64 hex digits.
     */
    public static final String encrypt(String string, byte[] key, int policy) {
        if (string == null) {
            return string;
        }

        if (key == null) {
            key = KEY;
        }

        byte[] answer = runCipher(string.getBytes(), Cipher.ENCRYPT_MODE, policy, key);

        StringBuilder builder = new StringBuilder();
        formatPolicy(builder, policy);

        if (answer != null) {
            builder.append(toHexString(answer));
        }

        return builder.toString();
    }

    private static void formatPolicy(StringBuilder builder, int policy) {
        builder.append('{').append(policy).append('}');
    }

    /**
     * Returns the cipher output, or null when a checked exception is thrown before the output
     * buffer exists; if doFinal throws, the allocated but unfilled buffer is returned.
     */
    private static byte[] runCipher(byte[] stringBytes, int mode, int policy, byte[] keyBytes) {
        byte[] answer = null;
        byte[] iv = null;

        try {
            SecretKeySpec key = new SecretKeySpec(keyBytes, DEFAULT_ALGORITHM);
            int length = stringBytes.length;

            Cipher cipher;
            int size;

            switch (policy) {
                case STORE_CBC_ENCRYPTED:
                case STORE_CBC_ENCRYPTED_NOSYNC:
                    cipher = Cipher.getInstance(CBC_TRANSFORM);
                    IvParameterSpec spec;
                    if (mode == Cipher.ENCRYPT_MODE) {
                        SecureRandom.getSeed(SPEC_LENGTH);

                        SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
                        // A fresh random IV for each encryption, so equal plaintexts give
                        // different output.
                        iv = new byte[SPEC_LENGTH];
                        rnd.nextBytes(iv);

                        spec = new IvParameterSpec(iv);
                    } else {
                        // the IV is stored in the last block of the cipher data
                        int offset = length - SPEC_LENGTH;
                        // An offset below 1 means 16 bytes or fewer, too few for any ciphertext
                        // ahead of the IV, so the input bytes come back unchanged.
                        if (offset < 1) {
                            Log.e(TAG, "Corrupted cipher data!");
                            return stringBytes;
                        }
                        spec = new IvParameterSpec(stringBytes, offset, SPEC_LENGTH);
                    }
                    cipher.init(mode, key, spec);
                    if (mode == Cipher.ENCRYPT_MODE) {
                        size = cipher.getOutputSize(length);
                        // Room for the ciphertext plus the 16 IV bytes copied in after doFinal.
                        answer = new byte[size + SPEC_LENGTH];
                    }else {
                        length = length - SPEC_LENGTH;
                        size = cipher.getOutputSize(length);
                        answer = new byte[size];
                    }
                    break;
                case STORE_CLEAR:
                case STORE_DUMMY:
                case STORE_ENCRYPTED:
                default:
                    cipher = Cipher.getInstance(DEFAULT_ALGORITHM);
                    cipher.init(mode, key);
                    size = cipher.getOutputSize(length);
                    answer = new byte[size];
                    break;
            }

            int dofinal = cipher.doFinal(stringBytes, 0, length, answer);
            // iv is set only when CBC encrypting; every other path trims the buffer to the bytes
            // doFinal wrote, since getOutputSize can overestimate, for example when decryption
            // removes padding.
            if (iv == null) {
                if (dofinal != answer.length) {
                    answer = Arrays.copyOfRange(answer, 0, dofinal);
                }
            }else {
                // append the IV after the encrypted data
                for(int i = 0; i < SPEC_LENGTH; i++) {
                    answer[size + i] = iv[i];
                }
            }
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (ShortBufferException e) {
            Log.e(TAG, e.getMessage());
        }
        return answer;
    }

    /**
     * Two lowercase digits per byte, zero-padded: 0x0A becomes "0a" and 0xFF becomes "ff", so the
     * output is twice as long as the input.
     */
    private static String toHexString(byte[] array) {
        int length = array.length;
        StringBuilder sb = new StringBuilder(length * 2);

        for (int i = 0; i < length; i++) {
            if ((array[i] & 0xFF) < 0x10) {
                sb.append("0");
            }
            sb.append(Long.toString(array[i] & 0xFF, 16));
        }
        return sb.toString();
    }

    /**
     * Reverses toHexString: "0aff" gives {0x0A, (byte) 0xFF}. A trailing odd digit is dropped, and
     * a non-hex pair throws NumberFormatException, which decrypt catches as an
     * IllegalArgumentException.
     */
    private static byte[] fromHexString(String string) {
        byte[] bytes = null;
        if (string != null) {
            int len = string.length() / 2;

            bytes = new byte[len];

            for (int i = 0; i < len; i++) {
                int start = 2 * i;
                int end = start + 2;
                bytes[i] = (byte) Integer.parseInt(string.substring(start, end), 16);
            }
        }

        return bytes;
    }

    /**
     * Expects bare hex with no "{n}" prefix, because quickDecryptBasedOnPolicy strips the prefix.
     * If hex decoding fails or runCipher returns null, the input text is returned unchanged.
     */
    public static String decrypt(String text, byte[] key, int policy) {
        if (text == null) {
            Log.d(TAG, "nothing to see here");
            return text;
        }
        String answer = null;

        if (key == null) {
            key = KEY;
        }

        try {
            byte[] bytes = runCipher(fromHexString(text), Cipher.DECRYPT_MODE, policy, key);
            if (bytes != null) {
                // stop at the first zero byte
                int len = bytes.length;
                int i;
                // Finds the first zero byte; it and everything after it are dropped.
                for (i = 0; i < len && bytes[i] != 0; i++) { }

                answer = new String(bytes, 0, i);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage() + " D: IAE ");
        }

        if (answer != null) {
            return answer;
        }

        return text;
    }

    /**
     * A readable "{n}" prefix on text takes precedence over the policy argument, so "{0}abc"
     * returns "abc" whatever policy is passed.
     */
    public static String decryptBasedOnPolicy(int policy, String text, byte[] key) {
        return decryptBasedOnPolicy(policy, text, key, true);
    }

    private static String decryptBasedOnPolicy(int policy, String text, byte[] key, boolean quick) {
        String decrypted = null;
        if (quick) {
            decrypted = quickDecryptBasedOnPolicy(text, key);
        }
        if (decrypted == null) {
            // Reached with the caller's policy when no readable prefix was found, or directly from
            // the prefixed path.
            switch (policy) {
                case STORE_ENCRYPTED:
                case STORE_CBC_ENCRYPTED:
                case STORE_CBC_ENCRYPTED_NOSYNC:
                    decrypted = decrypt(text, key, policy);
                    break;
                case STORE_CLEAR:
                case STORE_DUMMY:
                default:
                    decrypted = text;
            }
        }
        return decrypted;
    }
}
