/*
 * Maps link state codes 1 to 3 to constant-style names or lowercase labels. Any other code gets an
 * unknown form, and only the name keeps the number, so 7 gives STATE_UNKNOWN(7) and the label
 * unknown.
 */
package com.sybedor;

/**
 * Names of the link states BluetoothConnectionManager keeps (1 none, 2 connecting, 3 connected).
 */
public abstract class LinkStateNames {
    public static String getStateName(int state) {
        switch (state) {
            case 1: return "STATE_NONE";
            case 2: return "STATE_CONNECTING";
            case 3: return "STATE_CONNECTED";
            default: return "STATE_UNKNOWN(" + state + ")";
        }
    }

    public static String getStateLabel(int state) {
        switch (state) {
            case 1: return "none";
            case 2: return "connecting";
            case 3: return "connected";
            default: return "unknown";
        }
    }
}
