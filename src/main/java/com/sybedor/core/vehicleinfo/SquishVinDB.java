/*
 * Holds SquishVINEntry records in a public array, which stays null until something assigns it.
 */
package com.sybedor.core.vehicleinfo;

@SuppressWarnings("unused")
public class SquishVinDB {
    public SquishVINEntry[] entries;

}
