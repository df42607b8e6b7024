/*
 * Drives the reconnect loop that starts a firmware update once the device no longer answers like
 * normal command mode. On each connect it sets the shared reconnected flag and probes with LMI; a
 * reply holding the prompt sends a raw byte sequence, while any other reply clears the
 * connection's disconnect listener and runs the updater. Each disconnect while attached starts
 * connect on a new thread, so the probe repeats after every reconnect.
 */
package com.sybedor;

import com.sybedor.api.external.interfaces.LVMConnectionListener;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FirmwareUpgradeListener implements LVMConnectionListener {
    public final AtomicBoolean reconnected;
    public final BleConnection connection;
    public final FirmwareUpdater upgrader;

    public FirmwareUpgradeListener(final AtomicBoolean reconnected, final BleConnection connection, final FirmwareUpdater upgrader) {
        this.reconnected = reconnected;
        this.connection = connection;
        this.upgrader = upgrader;
    }

    @Override
    public final void onConnect() {
        FileLogger.logDebug("onConnect called, starting FW upgrade");
        // Set on every connect, before the probe, whichever branch follows.
        reconnected.set(true);
        final LvmMessage response = connection.sendCommand("LMI");
        // A '>' anywhere in the reply counts as the command prompt of normal mode; any other
        // reply, an empty one included, counts as firmware mode.
        if (response.response.contains(">")) {
            FileLogger.logDebug("Command responded, we are NOT in fw mode : [" + response.response.length() + "] " + response.response + " bytes : " + Arrays.toString(response.response.getBytes()));
            // No update is started on this branch; the probe only runs again on a later connect.
            connection.sendBytes("jk [\r".getBytes());
        } else {
            FileLogger.logDebug("Command rejected, we are in fw mode : [" + response.response.length() + "] " + response.response + " bytes : " + Arrays.toString(response.response.getBytes()));
            // Cleared before the update starts, so a disconnect during the update no longer
            // reaches a listener through this field.
            connection.disconnectListener = null;
            upgrader.performUpdate();
        }
    }

    @Override
    public final void onDisconnect() {
        FileLogger.logDebug("Disconnecting, waiting for reconnection to start upgrade");
        // While this listener is attached, every disconnect triggers a reconnect. It starts once
        // the link state change that tells of the disconnect is over, or that change would see it.
        new Thread(connection::connect).start();
    }
}
