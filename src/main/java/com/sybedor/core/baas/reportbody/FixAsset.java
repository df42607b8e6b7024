/*
 * Gson binding for one fix entry; Text and Category both default to empty strings.
 */
package com.sybedor.core.baas.reportbody;

import com.google.gson.annotations.SerializedName;

public class FixAsset {

    @SerializedName("Text")
    public String Text = "";
    @SerializedName("Category")
    public String Category = "";
}
