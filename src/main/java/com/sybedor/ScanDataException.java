package com.sybedor;

/**
 * A reply to a scan or PID request that cannot be parsed.
 */
public final class ScanDataException extends RuntimeException {
    public ScanDataException(String message) {
        super(message);
    }
}
