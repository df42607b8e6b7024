package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.LVMSensorState;

/**
 * Interface for determining and affecting the current state of the sensor
 */
public interface SensorStateInterface {

    /**
     * Sets the state of the sensor
     * @param newState the new sensor state
     */
    void setSensorState(LVMSensorState newState);

    /**
     * Gets the current state of the sensor
     * @return the current sensor state
     */
    LVMSensorState getSensorState();
}
