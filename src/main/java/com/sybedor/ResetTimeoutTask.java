/*
 * Checks, when run, whether the shared resetReceived flag is still false. If it is, it sets
 * disconnectRequested on the owning connection's manager and calls disconnectAndReset, so a
 * firmware upgrade can go on without the adapter's reset.
 */
package com.sybedor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forces the disconnect handling when the adapter has not reset in time during a firmware upgrade.
 */
public final class ResetTimeoutTask implements Runnable {
    public final AtomicBoolean resetReceived;
    public final BleConnection owner;

    public ResetTimeoutTask(AtomicBoolean resetReceived, BleConnection owner) {
        this.resetReceived = resetReceived;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A reset that arrived before this task ran leaves the flag true, and the task then does
        // nothing.
        if (!this.resetReceived.get()) {
            FileLogger.logDebug("Did not reset after 20 seconds, forcing DC to continue FW upgrade");

            ConnectionCallbacks listener = this.owner.link.manager;
            if (listener != null) {
                // The cast requires the manager to be a BluetoothConnectionManager; any other
                // ConnectionCallbacks throws ClassCastException here.
                BluetoothConnectionManager handler = (BluetoothConnectionManager) listener;
                synchronized (handler) {
                    handler.disconnectRequested = Boolean.TRUE;
                    handler.disconnectAndReset();
                }
            }
        }
    }
}
