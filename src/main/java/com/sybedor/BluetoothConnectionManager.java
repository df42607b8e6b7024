package com.sybedor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sybedor.api.external.LVMStatus;

import java.io.IOException;
import java.util.UUID;

/**
 * Owns the connect thread and the reader thread for one Bluetooth link, and reports state changes
 * to the owner's delegate.
 */
public final class BluetoothConnectionManager implements ConnectionCallbacks {

	public static final UUID SPP_UUID;

	static {
		// The standard Serial Port Profile service UUID, used for RFCOMM sockets.
		SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

    public BluetoothConnectThread connectThread;
    public BluetoothReaderThread connectedThread;

    public boolean rawMode = false;
	// 1: none, 2: connecting, 3: connected
	public int connectionState;
	
	public Boolean disconnectRequested = false;
	public final SupportMarker owner;

	public BluetoothConnectionManager(SensorWrapper context) {
        connectionState = 1;
        owner = context;
	}

    /**
     * Runs under the manager's lock. It copies the state into linkState. On 3 it marks the
     * connection active and calls onConnect on the disconnectListener if one is set, otherwise on
     * the connectionListener.
     */
    /** A connect attempt that never reached the socket ends as a failed one (state 1). */
    public synchronized void onConnectionFailed() {
        setState(1);
    }

    public synchronized void setState(final int state) {
        FileLogger.logDebug("setState() " + LinkStateNames.getStateName(connectionState) + " -> " + LinkStateNames.getStateLabel(state));
        connectionState = state;

        if (((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol) != null) {
        	((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.linkState = state;
        	if(state==3){
        		FileLogger.logDebug("State connected");
        		((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.active = true;
        		((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.connected = true;
				
				if(((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.disconnectListener!=null){
					((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.disconnectListener.onConnect();
				}else{
					((BleConnectionBridge)((SensorWrapper)owner).delegate.protocol).connection.connectionListener.onConnect();
				}
        		
        	}else if(state==2){
        		FileLogger.logDebug("State connecting");
        	}else if(state==1){
        		FileLogger.logDebug("State none");
        	}
        }

        // disconnectToReport is set when a socket connects. The first later move away from 3 sends
        // onDisconnect once and then clears the flag.
        if(((SensorWrapper)owner).delegate.disconnectToReport && state != 3){
        	if(((SensorWrapper)owner).delegate.sensor!=null){
        		if(((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.disconnectListener!=null){
					((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.disconnectListener.onDisconnect();
				}else{
					((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.connectionListener.onDisconnect();
				}

        		FileLogger.logDebug("Disconnected");
        		((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.active = false;
        		((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.connected = false;
        	}
        	((SensorWrapper)owner).delegate.disconnectToReport = false;
        }
        
        // connecting is set on entering 2 and cleared by the next state change. If that next state is
        // not 3, the attempt is reported through onDisconnect and error 9000.
        if(!((SensorWrapper)owner).delegate.connecting && state == 2 ){
            ((SensorWrapper)owner).delegate.connecting = true;
            FileLogger.logDebug("Setting isConnecting true");
        }else if(((SensorWrapper)owner).delegate.connecting){
        	if(state!=3){
        		if(((SensorWrapper)owner).delegate.sensor!=null){
        			
        			FileLogger.logDebug("Connection failed");

					if(((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.disconnectListener!=null){
						((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.disconnectListener.onDisconnect();
					}else{
						((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.connectionListener.onDisconnect();
					}


					((BleSensorBridge)((SensorWrapper)owner).delegate.sensor).connection.sensorListener.onError(LVMStatus.FAIL, 9000);

        		}
        	}
            FileLogger.logDebug("Setting isConnecting false-2");
            ((SensorWrapper)owner).delegate.connecting = false;
        }
        
        
    }

	/**
	 * Closing the reader's socket makes its blocked read fail, which ends that thread. The state
	 * then returns to 1.
	 */
	public synchronized void disconnectAndReset(){
		// Cancel any thread attempting to make a connection
		if (connectThread != null) {
			connectThread.closeSocket();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.closeSocket();
			connectedThread = null;
		}

		setState(1);
	}

	/**
	 * The same steps as disconnectAndReset. The reader thread calls this when the link drops
	 * without a requested disconnect.
	 */
	public synchronized void closeConnections() {
		// Cancel any thread attempting to make a connection
		if (connectThread != null) {
			connectThread.closeSocket();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.closeSocket();
			connectedThread = null;
		}

		setState(1);
	}

    /**
     * Any earlier reader is closed before the new one starts, so only one thread reads the link at
     * a time.
     */
    public synchronized void onSocketConnected(BluetoothSocket socket,
			BluetoothDevice device) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
        	try {
        		FileLogger.logDebug("Close() called on  mmSocket");
                connectThread.socket.close();
            } catch (IOException ignore) {
            }
        	connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
        	connectedThread.closeSocket();
        	connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new BluetoothReaderThread(this, socket);
        connectedThread.start();

        String deviceAddress = device.getAddress();

        if(((SensorWrapper)owner).delegate.sensor!=null){
            FileLogger.logDebug("Connected: " + deviceAddress);
        }
        
        ((SensorWrapper)owner).delegate.disconnectToReport = true;
        ((SensorWrapper)owner).delegate.connecting = false;

        setState(3);
    }

    /**
     * The reader is fetched under the lock, but the write happens outside it, so a slow write does
     * not block state changes. Data is dropped unless the state is 3, and write errors are
     * ignored.
     */
    public void write(byte[] out) {
    	BluetoothReaderThread r;
        synchronized (this) {
        	if (connectionState != 3) 
        		return;
            r = connectedThread;
        }
        try {
            r.outputStream.write(out);
        } catch (IOException ignore) {
        }
    }

}
