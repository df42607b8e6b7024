package com.sybedor.api.external.communication;

import com.sybedor.api.external.LVMStatus;

/**
 * Passed to both registerBattery and forceRegisterBattery. Only onError carries an integer code
 * alongside the status.
 */
public interface LVMRegistrationListener {

    /**
     * Called when an error has occurred in the registration process
     * @param status an error code
     * @param errCode an error code
     */
    void onError(final LVMStatus status, final int errCode);

    /**
     * Called when the registration process has finished
     * @param status an error code
     */
    void onRegistrationComplete(final LVMStatus status);

    /**
     * Called when the registration process has started
     */
    void onRegistrationStarted();
}
