/*
 * Receives the odometer reading as a double alongside the request status.
 */
package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.LVMResult;

public interface LVMOdometerRequestListener {
    void receivedOdometerResult(LVMResult status, double odometer);
}
