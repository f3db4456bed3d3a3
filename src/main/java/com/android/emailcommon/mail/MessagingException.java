/*
 * Carries a failure type code and optional data up to callers, which read them through
 * getExceptionType and getExceptionData. Constructors that take no type use UNSPECIFIED_EXCEPTION.
 */
package com.android.emailcommon.mail;

/**
 * A failure of a mail operation, with a type that callers switch on and optional data.
 */
public class MessagingException extends Exception {
    /**
     * Codes are compared by value, so a new type needs a number not used here.
     */
    public static final int NO_ERROR = -1;
    public static final int UNSPECIFIED_EXCEPTION = 0;
    public static final int IOERROR = 1;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int SECURITY_POLICIES_REQUIRED = 7;
    public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;
    /** The local policy forbids the account's type (PolicyUtils.checkAccountRestrictedByPolicy). */
    public static final int POP_IMAP_NOT_ALLOWED = 20;
    public static final int CONSUMER_EMAIL_NOT_ALLOWED = 21;

    protected int mExceptionType;
    protected Object mExceptionData;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message);
    }

    /**
     * Keeps the cause for the stack trace; the type is UNSPECIFIED_EXCEPTION and the data stays
     * null.
     */
    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = UNSPECIFIED_EXCEPTION;
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    /**
     * Every constructor except the one taking a cause delegates here.
     */
    public MessagingException(int exceptionType, String message, Object data) {
        super(message);
        mExceptionType = exceptionType;
        mExceptionData = data;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    public Object getExceptionData() {
        return mExceptionData;
    }
}
