package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * A class to contain all the DTC related information required in a BaaS Report
 */
public class LVMDTCAsset {

    @SerializedName("Code")
    public final String Code;

    @SerializedName("DTCDescription")
    public final LVMDTCDescription Description;

    /**
     * Gson builds this class with this constructor, so an absent Code reads as empty while
     * Description stays null.
     */
    public LVMDTCAsset() {
        Code = "";
        Description = null;
    }

}
