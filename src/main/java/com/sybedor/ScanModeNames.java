/*
 * Maps a scan mode to its short log name: 1 to CEL, 2 to CDL, 3 to MODULES and 4 to ALL. Any other
 * value, zero included, logs as UNKNOWN.
 */
package com.sybedor;

/**
 * Names of VehicleScanner.scanMode values for the scan log.
 */
public abstract class ScanModeNames {
    public static String getName(int scanMode) {
        switch (scanMode) {
            case 1:
                return "CEL";
            case 2:
                return "CDL";
            case 3:
                return "MODULES";
            case 4:
                return "ALL";
            default:
                return "UNKNOWN";
        }
    }
}
