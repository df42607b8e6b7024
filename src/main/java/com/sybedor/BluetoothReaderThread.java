/*
 * Owns the read side of a connected Bluetooth socket. run reads single bytes and frames them, at
 * each '>' prompt or per byte in rawMode. It unmasks each frame unless plainTextMode is set, then
 * hands it as a String to the delegate's session. BluetoothConnectionManager.write sends through
 * this object's outputStream. A read failure ends the loop, and closeSocket is how the manager
 * forces one.
 */
package com.sybedor;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class BluetoothReaderThread extends Thread {

    public final BluetoothConnectionManager owner;
    public final BluetoothSocket socket;
    public final InputStream inputStream;
    public final OutputStream outputStream;

    public BluetoothReaderThread(BluetoothConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        // The streams go through temporaries because final fields can be set only once. If
        // getInputStream throws, both fields stay null; if only getOutputStream throws, only
        // outputStream does.
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException ignored) {
        }
        this.inputStream = tmpIn;
        this.outputStream = tmpOut;
    }

    @Override
    public void run() {
        int b;

        ArrayList<Integer> bytes = new ArrayList<Integer>();

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                b = inputStream.read();
                bytes.add(b);

                // The prompt test looks at the raw byte, before unmasking, which is why '>' is
                // left unmasked further down. In rawMode every byte is delivered at once as its
                // own one-byte frame.
                if (!owner.rawMode && b != '>') {
                    continue;
                }

                int size = bytes.size();
                byte[] buff = new byte[size];
                for (int i = 0; i < bytes.size(); i++) {
                    buff[i] = bytes.get(i).byteValue();
                }

                SensorWrapper wrapper = (SensorWrapper) owner.owner;
                if (size > 0) {
                    // With no session the frame is dropped, but the buffer is still replaced
                    // below, so nothing carries over into the next frame.
                    if (wrapper.delegate.session != null) {
                        if (!wrapper.delegate.plainTextMode) {
                            // Responses are XOR-masked, except for carriage returns and the '>' prompt
                            byte[] decoded = new byte[size];
                            for (int i = 0; i < size; i++) {
                                byte value = buff[i];
                                if (value != 13 && value != 62) {
                                    decoded[i] = (byte) (value ^ 0x26);
                                } else {
                                    decoded[i] = value;
                                }
                            }
                            buff = decoded;
                        }
                        // Bytes become text with the platform default charset.
                        String response = new String(buff);
                        wrapper.delegate.session.onMessage(response);
                    }
                }

                bytes = new ArrayList<Integer>();
            } catch (IOException e) {
                FileLogger.logDebug("Connection lost");
                // An IOException ends the thread. Cleanup runs here only for an unexpected loss of
                // the link this thread reads: a requested disconnect has already closed the sockets,
                // and a reader it closed may fail only once the next connection has started.
                synchronized (owner) {
                    if (!owner.disconnectRequested && owner.connectedThread == this) {
                        owner.closeConnections();
                    }
                }
                return;
            }
        }
    }

    /**
     * Closing the socket makes a read blocked in run throw IOException, which ends that thread
     * through the catch above.
     */
    public void closeSocket() {
        try {
            FileLogger.logDebug("Close() called on  mmSocket");
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
