package com.sybedor;

/**
 * Receives the outcome of a RepairLookupClient request.
 */
public interface ResponseHandler {
    void handleResult(ResultHolder result);
}
