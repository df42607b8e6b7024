/*
 * Unchecked exception with a fixed vehicle-configuration message, so callers need no throws
 * clause.
 */
package com.sybedor;

public final class VehicleConfigException extends RuntimeException {

    public VehicleConfigException() {
        super("Vehicle not configured properly.");
    }

}
