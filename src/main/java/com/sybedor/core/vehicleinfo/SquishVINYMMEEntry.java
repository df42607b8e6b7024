/*
 * Gson binding for one vehicle record read from single-letter keys: m is make, e is engine, y is
 * year and l is model.
 */
package com.sybedor.core.vehicleinfo;

import com.google.gson.annotations.SerializedName;

public class SquishVINYMMEEntry {
    @SerializedName("m")
    public String make;
    @SerializedName("e")
    public String engine;
    @SerializedName("y")
    public int year;
    @SerializedName("l")
    public String model;
}
