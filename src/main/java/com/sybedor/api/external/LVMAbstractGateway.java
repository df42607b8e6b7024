package com.sybedor.api.external;

import android.content.Context;

import com.sybedor.AppPreferences;
import com.sybedor.BleConnection;
import com.sybedor.LogDelegate;
import com.sybedor.SensorConnection;
import com.sybedor.api.external.communication.LVMLogRequestListener;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;
import com.sybedor.api.external.interfaces.LVMSensorInterface;

/**
 * Base gateway that meets the sensor contract by forwarding every call to one SensorConnection.
 * Subclasses build their own helpers on that same delegate.
 */
public abstract class LVMAbstractGateway implements LVMSensorInterface {

	protected BleConnection relay;
	protected SensorConnection sensorDelegate;

	/**
	 * Both relay and sensorDelegate wrap the same BleConnection, so they share one link.
	 */
	protected LVMAbstractGateway(BleConnection connection, Context context) {
		this.relay = connection;
		// The delegate must exist before a subclass constructor body runs, because subclasses hand
		// it to their helpers.
		sensorDelegate = new SensorConnection(connection);
		// Logging and preferences are set up with the context before any sensor call can pass
		// through this gateway.
		LogDelegate.INSTANCE.attachContext(context);
		AppPreferences.instance.init(context);
	}

	/**
	 * Unpair from the sensor.
	 */
	@Override
	public void disconnect() {
		sensorDelegate.disconnect();
	}


	/**
	 * Pair with a sensor using a known MAC address.
	 *
	 * @param mac_address - the MAC address of the sensor device to pair with.
	 * @param listener    - a listener object to notify the caller when a connection has been established or has
	 *                    failed to be established.
	 */
	@Override
	public void connect(String mac_address, LVMSensorListener listener) {
		sensorDelegate.connect(mac_address, listener);
	}


	@Override
	public void setSensorState(LVMSensorState state) {
		sensorDelegate.setSensorState(state);
	}


	/**
	 * Determine which version of the sensor's firmware is currently installed on the sensor.
	 *
	 * @return the current version of the firmware running on the sensor.
	 */
	@Override
	public float getSensorFwVersion() {
		return sensorDelegate.getSensorFwVersion();
	}

	@Override
	public float getLastConnectedFwVersion() {
		return sensorDelegate.getLastConnectedFwVersion();
	}

	@Override
	public double getLibraryVersion() {
		return sensorDelegate.getLibraryVersion();
	}

	/**
	 * Requests the most recent version of the sensor firmware available on the server.
	 *
	 * @param listener - a listener object to callback with the result.
	 */
	public void requestLatestServerFirmwareVersion(LVMVersionCheckListener listener) {
		sensorDelegate.requestLatestServerFirmwareVersion(listener);
	}

	/**
	 * Returns the MAC address of the sensor currently paired in the API.
	 *
	 * @return the Mac address of the currently paired sensor.
	 */
	@Override
	public String getMacAddress() {
		LogDelegate.log("getMacAddress called");
		// Reads the delegate's field directly, so it returns whatever the delegate last stored
		// there.
		return sensorDelegate.macAddress;
	}

	/**
	 * Returns the current state of the pairing to the sensor.
	 *
	 * @return the current state of the sensor device.
	 */
	@Override
	public LVMSensorState getSensorState() {
		// Reads the delegate's stored state field. setSensorState is the public way to write it.
		return sensorDelegate.sensorState;
	}

	/*****************************************************************************
	 * Requests the zipped sensor logs.
	 *
	 * @param listener a listener object to call back with the result.
	 *****************************************************************************/
	@Override
	public void requestZippedLogs(LVMLogRequestListener listener) {
		sensorDelegate.requestZippedLogs(listener);
	}

	// Downloads the most recent firmware version
	public void downloadSensorFirmware(LVMFirmwareDownloadListener listener) {
		LogDelegate.log("downloadSensorFirmware called");
		// This overload always asks for the literal version "recent". Use the two-argument
		// overload to request any other version.
		sensorDelegate.downloadSensorFirmware(listener, "recent");
	}

	public void downloadSensorFirmware(LVMFirmwareDownloadListener listener, String version) {
		sensorDelegate.downloadSensorFirmware(listener, version);
	}

	/**
	 * Any FirmwareException raised by the delegate reaches the caller unchanged.
	 */
	public void startFirmwareUpdate(LVMFirmwareUpdateListener listener) throws FirmwareException {
		sensorDelegate.startFirmwareUpdate(listener);
	}

	@Override
	public String getCurrentLibraryVersion() {
		// This is a fixed string held in this class. It is separate from getLibraryVersion, which
		// asks the delegate and returns a double.
		return "1.14.161.2";
	}

	/**
	 * Returned as a float, in the same form as getSensorFwVersion and getLastConnectedFwVersion.
	 */
	public float getMostRecentServerVersion() {
		return sensorDelegate.getMostRecentServerVersion();
	}

}
