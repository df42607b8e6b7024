/*
 * Gson-mapped top-level BaaS report with an asset array and a remaining-request count.
 */
package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * Contains the complete BaaS Report
 */
public class LVMBaaSReport {

    /**
     * Starts as an empty array, not null, when JSON lacks Assets.
     */
    @SerializedName("Assets")
    public final LVMBaaSAsset[] Assets = new LVMBaaSAsset[0];

    @SerializedName("RequestsRemaining")
    public final Integer RequestsRemaining = null;

}
