package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.mil.LVMMilStatusReport;

/**
 * Used as a callback for a MIL status request (related to trouble indicators on vehicle)
 */
public interface LVMMilStatusListener {
    /**
     * Called when the MIL status report information is available
     * @param requestSuccess a flag that can determine the success of the request
     * @param report the generated status
     */
    void onMilStatusAvailable(LVMResult requestSuccess, LVMMilStatusReport report);
}
