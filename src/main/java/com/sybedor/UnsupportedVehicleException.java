/*
 * An ObdException with a fixed message, thrown by OdometerReader for model years before 2019.
 */
package com.sybedor;

public final class UnsupportedVehicleException extends ObdException {
    public UnsupportedVehicleException() {
        super("Not supported by vehicle");
    }
}
