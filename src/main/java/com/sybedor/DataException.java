package com.sybedor;

/**
 * A reply from the vehicle that holds no usable data.
 */
public final class DataException extends RuntimeException {
    public DataException(String message) {
        super(message);
    }
}
