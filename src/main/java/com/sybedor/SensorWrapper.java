/*
 * Holds a BluetoothLink and tags it with the SupportMarker interface.
 */
package com.sybedor;

public final class SensorWrapper implements SupportMarker {
    public final BluetoothLink delegate;

    public SensorWrapper(BluetoothLink bluetoothLink) {
        this.delegate = bluetoothLink;
    }
}
