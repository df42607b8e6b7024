package com.sybedor;

/**
 * One reply of the sensor to a command. status is 1 when a reply arrived, 0 when none came in time;
 * response is the reply text as received, prompt included (e.g. "OK\r>"), or empty.
 */
public final class LvmMessage {
    public final int status;
    public final String response;

    public LvmMessage(int status, String response) {
        this.status = status;
        this.response = response;
    }
}
