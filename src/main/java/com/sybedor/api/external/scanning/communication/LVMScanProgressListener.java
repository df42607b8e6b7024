package com.sybedor.api.external.scanning.communication;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.scanning.LVMModule;

import java.util.List;

/**
 * Notifies about the progress and the state of a scan and transmits the information resulting from the scanning process
 */
public interface LVMScanProgressListener {
    /**
     * Called to update the progress of the scan
     *
     * @param progress the current progress
     */
    void onProgressUpdate(float progress);

    /**
     * Called when the scanning process completes
     *
     * @param result the result of the scan
     * @param modules the scanned modules
     */
    void onScanComplete(LVMResult result, List<LVMModule> modules);

    /**
     * Called when an error occurs during the scanning process
     *
     * @param result Describes the error that occured
     */
    void onError(LVMResult result);
}
