/*
 * Reads live values from the controller's adapter on each call. It returns the VIN and the sensor
 * version rounded to two decimals, so 4.056 gives 4.06.
 */
package com.sybedor;

public final class VehicleInfoAdapter implements ConnectionStateMarker {
    public final ScanController source;

    public VehicleInfoAdapter(ScanController scanController) {
        this.source = scanController;
    }

    public final double getRoundedValue() {
        return Math.round(this.source.adapter.sensorVersion * 100.0d) / 100.0d;
    }

    public final String getVin() {
        return this.source.adapter.lastResponse;
    }
}
