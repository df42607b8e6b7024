/*
 * Opens an RFCOMM serial-port connection to one Bluetooth device on its own thread and hands the
 * connected socket back to the BluetoothConnectionManager. The constructor creates the first
 * socket. run() tries up to five connects; after each failure it waits, closes the socket and
 * creates a new one. closeSocket() is called from other threads: it sets cancelled and closes the
 * socket, so a blocked connect() fails and the loop stops. On success the manager's lock is taken
 * to clear its connectThread before onSocketConnected; on failure the manager's onConnectionFailed
 * is called.
 */
package com.sybedor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public final class BluetoothConnectThread extends Thread {
    /**
     * Replaced after each failed attempt, and read by closeSocket from another thread, which
     * closes whichever socket is current at that moment.
     */
    public BluetoothSocket socket;
    public final BluetoothDevice device;
    /** Set when a disconnect or a new connect closes this attempt's socket: it then stops. */
    public volatile boolean cancelled;

    public final BluetoothConnectionManager connection;

    public BluetoothConnectThread(BluetoothConnectionManager manager, BluetoothDevice device) {
        this.connection = manager;
        this.device = device;

        try {
            // If creation fails the socket stays null; run() then counts the first attempt as
            // failed and tries to create a socket again.
            this.createSocket(device);
        } catch (IOException e) {
            LogDelegate.log("BTDB Exception creating socket: " + e.getMessage());
        }
    }

    public void createSocket(BluetoothDevice device) throws IOException {
        this.socket = device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.SPP_UUID);
    }

    public void closeSocket() {
        this.cancelled = true;
        try {
            FileLogger.logDebug("Close() called on  mmSocket");
            if (this.socket != null) this.socket.close();
        } catch (IOException e) {
            // ignored
        }

    }

    @Override
    public void run() {
        boolean connected = false;
        int i;
        // Attempts are numbered 1 to 5. The loop ends early on a successful connect or on a
        // cancel; after five failures i is 6 and connected is still false.
        for (i = 1; !connected && i <= 5; ++i) {
            try {
                FileLogger.logDebug("BTDB Attempting connection " + i + " of 5");
                if (this.socket == null) throw new IOException("no socket");
                // Blocks until the link is up or fails; a close from closeSocket makes it throw,
                // which lands in the catch below.
                this.socket.connect();
                connected = true;
            } catch (IOException e) {
                FileLogger.logError("BTDB Exception connecting to socket: " + e.getMessage(), null);

                try {
                    // A 1.5 s pause before retrying; a null socket makes close() throw, and that
                    // catch only logs it.
                    Thread.sleep(1500L);
                    FileLogger.logDebug("Close() called on  mmSocket");
                    this.socket.close();
                } catch (Exception ex) {
                    FileLogger.logError("BTDB Exception closing socket: " + ex.getMessage(), null);
                }
                // Checked after the pause, so a cancel that arrives during the wait stops the loop
                // without opening a new socket.
                if (this.cancelled) {
                    break;
                }

                try {
                    // If this fails, the closed socket stays in place and the next connect() fails
                    // at once.
                    this.socket = this.device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.SPP_UUID);
                } catch (IOException ex) {
                    FileLogger.logError("BTDB Exception re-creating socket: " + ex.getMessage(), null);
                }

                connected = false;
            }
        }

        // Failure is reported only when no disconnect was requested and no later connect cancelled
        // this attempt, so a deliberate cancel stays silent.
        if (!connected) {
            if (!this.connection.disconnectRequested && !this.cancelled) {
                FileLogger.logDebug("Connection failed");
                if (!this.connection.disconnectRequested) {
                    this.connection.onConnectionFailed();
                }
            }

        } else {
            FileLogger.logDebug("BTDB Connected");
            // Same lock that BluetoothLink.connect holds, so a newer attempt that cancelled this
            // one keeps its own connectThread entry; returning here leaves it untouched.
            synchronized (this.connection) {
                if (this.cancelled) {
                    return;
                }
                this.connection.connectThread = null;
            }

            // Called outside the lock.
            this.connection.onSocketConnected(this.socket, this.device);
        }
    }
}
