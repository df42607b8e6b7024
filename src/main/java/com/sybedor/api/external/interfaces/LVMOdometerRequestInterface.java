/*
 * Requests a vehicle's odometer by VIN, answering through LVMOdometerRequestListener.
 */
package com.sybedor.api.external.interfaces;

public interface LVMOdometerRequestInterface {
    void requestOdometer(LVMOdometerRequestListener listener, String vin);
}
