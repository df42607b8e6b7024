/*
 * Gson binding for a lookup file: squish_vins maps string keys to integers, and ymme_index holds
 * SquishVINEntry records.
 */
package com.sybedor.core.vehicleinfo;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class YMMEDB {
    @SerializedName("squish_vins")
    public Map<String, Integer> squishVins;

    @SerializedName("ymme_index")
    public SquishVINEntry[] ymmeCollection;
}
