package com.sybedor;

/**
 * A reply from the vehicle that does not have the expected layout.
 */
public final class ResponseFormatException extends RuntimeException {
    public ResponseFormatException(String message) {
        super(message);
    }
}
