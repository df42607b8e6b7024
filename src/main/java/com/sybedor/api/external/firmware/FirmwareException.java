package com.sybedor.api.external.firmware;

/***
 * Custom exception for firmware exceptions
 */
public class FirmwareException extends Exception {
    /**
     * Create a firmware exception with the given message
     *
     * @param reason the reason the exception was thrown
     */
    public FirmwareException(String reason) {
        // Checked exception; startFirmwareUpdate declares it, so callers must catch or rethrow it.
        super(reason);
    }
}
