package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.LVMResult;

/**
 * Check status before using the Vin value.
 */
public interface LVMVinRetrievalListener {
    /** Called when the receiving sensor has queried the vehicle VIN and will return the status and VIN */
    void receivedVin(LVMResult status, String vin);
}
