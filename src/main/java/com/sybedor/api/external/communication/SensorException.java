package com.sybedor.api.external.communication;

public class SensorException extends Exception {

    /**
     * Class to describe an exception encountered with the sensor
     * @param message the error message to return
     */
    public SensorException(final String message) {
        // Checked exception; LVMSensorInterface.disconnect() declares it, so callers must handle
        // it.
        super(message);
    }

}
