package com.sybedor.api.external.interfaces;

/**
 * Callbacks for connection and disconnection events
 */
@SuppressWarnings("unused")
public interface LVMConnectionListener {
    /**
     * Neither callback carries arguments, so the listener learns only that the state changed.
     */
    void onConnect();
    void onDisconnect();
}
