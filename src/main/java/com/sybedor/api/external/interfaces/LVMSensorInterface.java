package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.communication.LVMLogRequestListener;
import com.sybedor.api.external.communication.LVMSensorListener;
import com.sybedor.api.external.communication.SensorException;

/**
 * Interface for interacting with the sensors
 */
public interface LVMSensorInterface extends SensorStateInterface {
    /**
     * Will attempt to connect with the given sensor
     *
     * @param macAddress the bluetooth address of the sensor
     * @param connListener the callback on the status of the connection
     */
    void connect(String macAddress, LVMSensorListener connListener);

    /**
     * Will attempt to disconnect from the presently connected sensor
     */
    void disconnect() throws SensorException;

    /**
     * Gets the presently connected sensor MAC address
     */
    String getMacAddress();

    /** Returns the last firmware version which was connected */
    float getLastConnectedFwVersion();

    /** Returns the current firmware version of the sensor */
    float getSensorFwVersion();

    /** Requests the logs as a zipped archive */
    void requestZippedLogs(LVMLogRequestListener listener);

    /**
     * Deprecated; getCurrentLibraryVersion() returns the version as a String instead.
     */
    @Deprecated
    double getLibraryVersion();

    /**
     * A String can hold version forms that a double cannot, such as ones with several dots.
     */
    String getCurrentLibraryVersion();
}
