/*
 * Gson binding for a trouble code and its description; Code defaults to an empty string and
 * Description to null.
 */
package com.sybedor.core.baas.reportbody;

import com.google.gson.annotations.SerializedName;

public class DTCAsset {

    @SerializedName("Code")
    public String Code = "";
    @SerializedName("DTCDescription")
    public DTCDescription Description = null;
}
