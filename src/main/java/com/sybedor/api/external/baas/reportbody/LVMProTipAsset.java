package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * A class to contain all the ProTip related information required in a BaaS Report
 */
public class LVMProTipAsset {

    @SerializedName("Text")
    public final String Text;

    /**
     * Text stays an empty string, not null, when the JSON omits it.
     */
    public LVMProTipAsset() {
        Text = "";
    }

}
