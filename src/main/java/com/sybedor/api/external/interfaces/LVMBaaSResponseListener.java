package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.baas.reportbody.LVMBaaSReport;

/**
 * In the report, Assets defaults to an empty array, and RequestsRemaining is null when the server
 * omits it.
 */
public interface LVMBaaSResponseListener {
    /**
     * Called on an error, with the error flag
     * @param retrievalStatus flag for retrieval status
     */
    void onError(LVMResult retrievalStatus);

    /**
     * Returns the parsed BaaS Report
     * @param retrievalStatus flag for retrieval status
     * @param report parsed BaaS Report
     */
    void requestComplete(LVMResult retrievalStatus, LVMBaaSReport report);
}
