package com.sybedor.api.external.communication;

/**
 * Represents the initialization status of the sensor after a connection has been made
 */
public enum SensorConnectionStatus {
    /**
     * Initialization of the sensor has been successfully completed
     */
    InitializationSuccessful,

    /**
     * The sensor connectivity process has begun, but failed
     */
    InitializationFailed,

    /**
     * The sensor is in recovery mode
     */
    InRecoveryMode
}
