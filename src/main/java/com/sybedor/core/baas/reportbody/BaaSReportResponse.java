/*
 * Gson binding for the report body; Assets stays an empty array and RequestsRemaining null when
 * their keys are absent.
 */
package com.sybedor.core.baas.reportbody;

import com.google.gson.annotations.SerializedName;

public class BaaSReportResponse {
    @SerializedName("Assets")
    public Asset[] Assets = new Asset[0];

    @SerializedName("RequestsRemaining")
    public Integer RequestsRemaining = null;
}
