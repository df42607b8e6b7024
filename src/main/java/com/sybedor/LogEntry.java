/*
 * Holds one log record in final fields: timestamp, numeric level, message and an optional cause,
 * accepted as an Exception and stored as a Throwable.
 */
package com.sybedor;

public final class LogEntry {
    public final long timestamp;
    public final int level;
    public final String message;
    public final Throwable cause;

    public LogEntry(long timestamp, int level, String message, Exception cause) {
        this.timestamp = timestamp;
        this.level = level;
        this.message = message;
        this.cause = cause;
    }

}
