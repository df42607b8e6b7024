package com.sybedor;

/**
 * Adapter to wrap a BleConnection into the ConnectionMarker interface
 */
public final class BleConnectionBridge implements ConnectionMarker {

    /**
     * BleConnection object that this connection wraps
     */
    public final BleConnection connection;

    /**
     * Create a new connection wrapping a BLE device
     *
     * @param connection BLE adapter connection backing this connection
     */
    public BleConnectionBridge(BleConnection connection) {
        // Keeps the wrapped connection. The bridge holds no other state.
        this.connection = connection;
    }
}
