package com.sybedor.api.external;

/**************************************************
 * Represents the state of the LVM Sensor. Can be used to determine if the sensor
 * is Registering or Connected.
 **************************************************/
public enum LVMSensorState {

	/**
	 * getSensorState returns one of these from the delegate's stored field.
	 */
	Idle, Connecting, Disconnected, Registering, Upgrading, RecoveryMode, Connected, Scanning, Busy
}
