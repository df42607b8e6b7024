/*
 * Gson binding wrapping the description text of a DTCAsset, read from the key Text.
 */
package com.sybedor.core.baas.reportbody;

import com.google.gson.annotations.SerializedName;

public class DTCDescription {
    @SerializedName("Text")
    public String Text = "";
}
