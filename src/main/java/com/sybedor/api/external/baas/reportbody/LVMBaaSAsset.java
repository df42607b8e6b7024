package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * A class to contain all the body related information required in a BaaS Report
 */
public class LVMBaaSAsset {

    /**
     * Gson fills these final fields by reflection; any key absent from the response leaves its
     * field null.
     */
    @SerializedName("DTCAsset")
    public final LVMDTCAsset dtcAsset = null;

    @SerializedName("FixAsset")
    public final LVMFixAsset[] fixAssets = null;

    @SerializedName("ProTipAsset")
    public final LVMProTipAsset[] proTipAsset = null;

}
