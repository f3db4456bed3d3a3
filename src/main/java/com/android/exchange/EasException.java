package com.android.exchange;

/** A failure in an Exchange operation that is not an I/O error. */
public class EasException extends Exception {
    private static final long serialVersionUID = 1L;

    public EasException() {
    }
}
