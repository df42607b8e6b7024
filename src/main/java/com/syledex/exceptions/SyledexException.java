package com.syledex.exceptions;

/**
 * Unchecked exception; it is the type handed to SyledexConfigCallback.onFail.
 */
public class SyledexException extends RuntimeException {
    public SyledexException(String message) {
        super(message);
    }

    public SyledexException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyledexException(Throwable cause) {
        super(cause);
    }
}
