/*
 * Holds the Bluetooth adapter and link flags, and starts connections and writes through the
 * BluetoothConnectionManager held in manager. connect() tears down any pending
 * BluetoothConnectThread and any BluetoothReaderThread, then starts a new connect thread; write()
 * sends only while the manager's state is 3. Both cast manager, so it must be a
 * BluetoothConnectionManager before either is called.
 */
package com.sybedor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class BluetoothLink {
    public final SensorWrapper handler;
    public MessageListener session;
    public SensorMarker sensor;
    public boolean disconnectToReport;
    public BluetoothAdapter adapter;
    public boolean connecting;
    public boolean active;
    /** Replies arrive unmasked (see BluetoothReaderThread). */
    public boolean plainTextMode;
    public ConnectionMarker protocol;
    public ConnectionCallbacks manager;

    public BluetoothLink() {
        protocol = null;
        session = null;
        sensor = null;
        adapter = null;
        disconnectToReport = false;
        connecting = false;
        handler = new SensorWrapper(this);
        // Null when the device has no Bluetooth adapter; hasAdapter and isBluetoothEnabled both
        // return false then.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean hasAdapter()
    {
        boolean found = true;
        try
        {
            // A null address makes the equals call throw NullPointerException, which the catch
            // turns into false.
            if(adapter == null || adapter.getAddress().equals(null)) {
                found = false;
            }
        }
        catch (NullPointerException e)
        {
            found = false;
        }

        return found;
    }

    /**
     * Requires manager to be a BluetoothConnectionManager. Under its lock, any pending attempt
     * and any live connection are torn down before the new attempt starts, so at most one of each
     * exists.
     */
    public void connect(String device)
    {
        // Runs before the lock is taken; a null adapter throws here, and Android rejects a
        // malformed address with IllegalArgumentException.
        BluetoothDevice __device = adapter.getRemoteDevice(device);
        BluetoothConnectionManager manager = (BluetoothConnectionManager) this.manager;
        synchronized (manager)
        {
            // state 2: a connection attempt is in progress
            if (manager.connectionState == 2) {
                BluetoothConnectThread connectThread = manager.connectThread;
                if (connectThread != null) {
                    connectThread.closeSocket();
                    manager.connectThread = null;
                }
            }
            BluetoothReaderThread connectedThread = manager.connectedThread;
            // A live reader thread is closed whatever the state, so a new connect always drops the
            // current link.
            if (connectedThread != null) {
                connectedThread.closeSocket();
                manager.connectedThread = null;
            }
            manager.connectThread = new BluetoothConnectThread(manager, __device);
            // Started while the lock is held, so the thread's success path, which also locks the
            // manager, can't clear connectThread until state 2 is set.
            manager.connectThread.start();
            manager.setState(2);
        }
    }

    public boolean isBluetoothEnabled()
    {
        if (this.adapter == null) {
            return false;
        } else {
            return this.adapter.isEnabled();
        }
    }

    public void write(byte[] out)
    {
        BluetoothConnectionManager manager = (BluetoothConnectionManager) this.manager;
        int state;
        synchronized (manager)
        {
            // Only the state read is locked; the write itself runs after release, so the state can
            // change in between.
            state = manager.connectionState;
        }
        // state 3: connected
        if (state == 3)
            manager.write(out);
    }
}
