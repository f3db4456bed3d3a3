package com.motorola.exchange.eas;

/**
 * Holds only status constants. The values are not contiguous: 7 and 8 have no constant, and
 * FOLDER_STATUS_UNKNOWN_CODE is a client-side value for codes the client cannot interpret.
 */
public class EasFolder {

    /**
     * Folder operation ended with success.
     */
    public static final int FOLDER_STATUS_OK = 1;

    /**
     * Folder operation ended with name already exists error.
     */
    public static final int FOLDER_STATUS_NAME_EXISTS = 2;

    /**
     * Folder operation ended with parent folder related error.
     */
    public static final int FOLDER_STATUS_SPECIAL_SYSTEM_PARENT = 3;

    /**
     * Folder operation ended with folder not found error.
     */
    public static final int FOLDER_STATUS_FOLDER_NOT_FOUND = 4;

    /**
     * Folder operation ended with parent folder related error.
     */
    public static final int FOLDER_STATUS_PARENT_NOT_FOUND = 5;

    /**
     * Folder operation ended with server error.
     */
    public static final int FOLDER_STATUS_SERVER_ERROR = 6;

    /**
     * Folder operation ended with invalid sync key error.
     */
    public static final int FOLDER_STATUS_INVALID_KEY = 9;

    /**
     * Folder operation ended with malformed request error.
     */
    public static final int FOLDER_STATUS_MALFORMED_REQUEST = 10;

    /**
     * Folder operation ended with unknown error.
     */
    public static final int FOLDER_STATUS_UNKNOWN_ERROR = 11;

    /**
     * Status code for unknown status error.
     * <p>
     * This status code is used when the server returns a operation status code which the client does
     * not know how to interpret.
     * </p>
     */
    public static final int FOLDER_STATUS_UNKNOWN_CODE = 12;

}
