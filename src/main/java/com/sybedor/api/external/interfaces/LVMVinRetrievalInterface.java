package com.sybedor.api.external.interfaces;

/**
 * The VIN arrives through LVMVinRetrievalListener.receivedVin, not as a return value.
 */
public interface LVMVinRetrievalInterface {
    /** Queries the sensor and sends the result to the specified listener*/
    void requestVin(LVMVinRetrievalListener listener);
}
