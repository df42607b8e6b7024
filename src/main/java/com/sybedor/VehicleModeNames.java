/*
 * Turns mode 1 or 2 into its name; any other mode throws NullPointerException.
 */
package com.sybedor;

public abstract class VehicleModeNames {

    public static String getModeName(int mode) {
        switch (mode) {
            case 1:
                return "TownCountry";
            case 2:
                return "Standard";
            default:
                throw null;
        }
    }
}
