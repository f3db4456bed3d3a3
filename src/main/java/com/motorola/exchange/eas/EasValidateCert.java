/*
 * Integer status codes for the ActiveSync ValidateCert reply, numbered 1 to 17.
 * EasValidateCertOperation compares the parsed top-level status with STATUS_SUCCESS and throws
 * CommandStatusException for any other value.
 */
package com.motorola.exchange.eas;

public class EasValidateCert {

    /* EAS errors */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_PROTOCOL_ERROR = 2;
    public static final int STATUS_INVALID_SIGNATURE = 3;
    public static final int STATUS_UNTRUSTED_SOURCE = 4;
    public static final int STATUS_INCORRECTLY_CREATED = 5;
    public static final int STATUS_NOT_VALID_FOR_SIGN = 6;
    public static final int STATUS_EXPIRED = 7;
    public static final int STATUS_OUT_OF_DATE = 8;
    public static final int STATUS_INCORRECT_USE = 9;
    public static final int STATUS_INCORRECT_FORMAT = 10;
    public static final int STATUS_CA_OR_END_ENTITY_USE = 11;
    public static final int STATUS_SIGNATURE_MISMATCH = 12;
    public static final int STATUS_REVOKED1 = 13;
    public static final int STATUS_SERVER_NOT_AVAILABLE = 14;
    public static final int STATUS_REVOKED2 = 15;
    public static final int STATUS_UNDETERMINED_REVOKE_STATUS = 16;
    public static final int STATUS_UNKNOWN = 17;
}
