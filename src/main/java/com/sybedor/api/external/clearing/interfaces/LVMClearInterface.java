package com.sybedor.api.external.clearing.interfaces;

import com.sybedor.api.external.scanning.LVMModule;

/**
 * An interface to clear an individual OBD-II module
 */
public interface LVMClearInterface {
    /**
     * Will clear a module for a specific year, make, and model
     * @param module the module for which to perform the clear
     * @param vin the vehicle's VIN
     * @param listener an interface for mapping the current state of the clear
     */
    void performModuleClear(LVMModule module, String vin, LVMClearProgressListener listener);
}
