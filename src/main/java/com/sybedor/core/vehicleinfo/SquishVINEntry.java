/*
 * Gson binding pairing an id with the array under key v; getEntry returns only its first element
 * and throws if v is absent or empty.
 */
package com.sybedor.core.vehicleinfo;

import com.google.gson.annotations.SerializedName;

public class SquishVINEntry {
    @SerializedName("id")
    public int id;

    @SerializedName("v")
    private SquishVINYMMEEntry[] entry;

    public SquishVINYMMEEntry getEntry() {
        return entry[0];
    }
}
