package com.sybedor;

/**
 * Base of the SDK's API classes: the sensor link and the adapter that talks through it.
 */
public abstract class LvmApiBase {
    public BleConnection connection;
    public ObdAdapter adapter;

    public static void logMessage(String message) {
        FileLogger.logDebug(message);
    }
}
