package com.sybedor.core.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * Gson binding for one entry of a report's Assets array; each field stays null when its key is
 * absent.
 */
public class Asset {

    @SerializedName("DTCAsset")
    public DTCAsset dtcAsset = null;
    @SerializedName("FixAsset")
    public FixAsset[] fixAssets = null;
    @SerializedName("ProTipAsset")
    public ProTipAsset[] proTipAsset = null;

}
