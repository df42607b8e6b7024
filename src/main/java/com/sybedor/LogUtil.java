/*
 * Static logging helpers that forward messages to FileLogger. Each logging method first casts
 * ReporterHolder.instance to LogDelegate, which throws if it is null or of another type. logDebug
 * writes at INFO level and only once FileLogger is initialized.
 */
package com.sybedor;

import android.util.Log;

public abstract class LogUtil {

    public static void logInfo(String message) {
        ((LogDelegate) ReporterHolder.instance).getClass();
        FileLogger.logDebug(message);
    }

    public static void logError(String message) {
        ((LogDelegate) ReporterHolder.instance).getClass();
        FileLogger.logError(message, null);
    }

    public static void logDebug(String message) {
        ((LogDelegate) ReporterHolder.instance).getClass();
        if (FileLogger.initialized) {
            FileLogger.enqueue(Log.INFO, message, null);
        }
    }

    public static DeviceConnection getActiveSession() {
        return VehicleScanner.connection;
    }

    public static void logException(String message, Exception e) {
        ((LogDelegate) ReporterHolder.instance).getClass();
        FileLogger.logError(message, e);
    }
}
