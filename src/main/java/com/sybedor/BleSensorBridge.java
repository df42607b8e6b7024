package com.sybedor;

/**
 * Adapter from the SensorMarker interface to the BLE connection
 */
public final class BleSensorBridge implements SensorMarker {

    /**
     * BLE connection that powers this sensor
     */
    public final BleConnection connection;

    /**
     * Construct a new BleSensorBridge
     *
     * @param connection BLE connection that powers this sensor
     */
    public BleSensorBridge(BleConnection connection) {
        // Holds only the connection reference and adds no behaviour of its own.
        this.connection = connection;
    }
}
