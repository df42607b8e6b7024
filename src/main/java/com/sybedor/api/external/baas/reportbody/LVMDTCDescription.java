/*
 * Gson-mapped holder for the text of a DTC description.
 */
package com.sybedor.api.external.baas.reportbody;

import com.google.gson.annotations.SerializedName;

public class LVMDTCDescription{

    @SerializedName("Text")
    public final String Text;

    /**
     * Defaults Text to empty so an absent field isn't null.
     */
    public LVMDTCDescription() {
        Text = "";
    }
}
