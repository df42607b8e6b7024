package com.sybedor;

/**
 * A lookup outcome: on success the message is the server's JSON body, otherwise the failure text.
 */
public final class ResultHolder {
    public final boolean success;
    public final String message;

    public ResultHolder(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
