package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

/**
 * A class to contain all the fix related information required in a BaaS Report
 */
public class LVMFixAsset {

    @SerializedName("Text")
    public final String Text;

    @SerializedName("Category")
    public final String Category;

    /**
     * Both fields stay empty strings, not null, when the JSON omits them.
     */
    public LVMFixAsset() {
        Text = "";
        Category = "";
    }
}
