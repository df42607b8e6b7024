package com.sybedor;

import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.interfaces.LVMConnectionListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sensor link as the SDK's API classes see it: it wires a BluetoothLink to its connection
 * manager and bridges, starts connections, and sends a command and waits for the reply that the
 * reader thread hands to onMessage.
 */
public final class BleConnection implements MessageListener {

    public String deviceAddress;
    public LVMSensorListener sensorListener;
    /** Told of connects and disconnects; disconnectListener, when set, is told instead. */
    public LVMConnectionListener connectionListener;
    public LVMConnectionListener disconnectListener;
    public final BluetoothLink link;
    /** The link state BluetoothConnectionManager.setState copies here (1 none, 2 connecting, 3 connected). */
    public int linkState;
    public boolean active;
    public boolean connected;
    public boolean progressEnabled = true;
    /** Seconds to wait for a reply. */
    public int replyTimeoutSeconds = 3;

    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    public BleConnection() {
        link = new BluetoothLink();
        link.manager = new BluetoothConnectionManager(link.handler);
        link.protocol = new BleConnectionBridge(this);
        link.sensor = new BleSensorBridge(this);
        link.session = this;
    }

    public void connect() {
        ((BluetoothConnectionManager) link.manager).disconnectRequested = false;
        link.connect(deviceAddress);
    }

    public LvmMessage sendCommand(String command) {
        return write((command + "\r").getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes the bytes and waits up to replyTimeoutSeconds for the reply. */
    public synchronized LvmMessage write(byte[] bytes) {
        replies.clear();
        link.write(bytes);
        String reply = null;
        try {
            reply = replies.poll(replyTimeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (reply == null) {
            FileLogger.logDebug("No reply to " + new String(bytes, StandardCharsets.US_ASCII).trim());
            return new LvmMessage(0, "");
        }
        return new LvmMessage(1, reply);
    }

    /** Writes the bytes without waiting for a reply. */
    public void sendBytes(byte[] bytes) {
        link.write(bytes);
    }

    @Override
    public void onMessage(String message) {
        replies.offer(message);
    }
}
