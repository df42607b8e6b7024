package com.sybedor;

public final class ErrorRecord {
    public final long timestamp;
    public final int code;
    public final String message;
    public final Throwable cause;

    /**
     * cause is typed Throwable, but the constructor accepts only Exception.
     */
    public ErrorRecord(long timestamp, int code, String message, Exception cause) {
        this.timestamp = timestamp;
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

}
