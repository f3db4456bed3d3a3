package com.motorola.emailcommon.smime;

public class SmimeConstants {

    /**
     * Result codes of the S/MIME operations.
     */

    public static final int SMIME_OPERATION_SUCCESS = 0;
    public static final int SMIME_PARSING_COMMAND_ERROR = 1;
    public static final int SMIME_INPUT_FILE_READ_ERROR = 2;
    public static final int SMIME_PKCS7_MIME_ERROR = 3;
    public static final int SMIME_DECRYPT_SIGN_ERROR = 4;
    public static final int SMIME_WRITE_SIGNER_ERROR = 5;
    public static final int SMIME_NO_PRIVATE_KEY = 6;

    /**
     * Used to specify the required encryption algorithm
    */

    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_3DES = 0;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_DES = 1;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_128 = 2;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_64 = 3;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_RC2_40 = 4;
    /**
     * The AES values are negative so they never collide with the 0 to 4 range above.
     */
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_AES128 = -1;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_AES192 = -2;
    public static final int REQUIRED_ENCRYPTION_ALGORITHM_N_AES256 = -3;

    /**
     * Used to specify the required signature algorithm
    */

    public static final int REQUIRED_SIGNED_ALGORITHM_N_SHA1 = 0;
    public static final int REQUIRED_SIGNED_ALGORITHM_N_MD5 = 1;
    /**
     * Shares the value -1 with AES128, so a value means nothing without knowing which kind of
     * algorithm it names.
     */
    public static final int REQUIRED_SIGNED_ALGORITHM_N_SHA2 = -1;

    /**
     * Flag for S/MIME encryption by default
     */
    public static final int MOTOROLA_FLAGS_SMIME_ENCRYPTION_DEFAULT = 1;
    /**
     * Flag for S/MIME signature by default
     */
    public static final int MOTOROLA_FLAGS_SMIME_SIGNATURE_DEFAULT = 2;

}
