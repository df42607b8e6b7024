package com.sybedor;

import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;

/**
 * Holds the caller's progress listener for the scan that controller runs.
 */
public final class ScanProgressRelay {
    public final ScanController controller;
    public final LVMScanProgressListener progressListener;

    public ScanProgressRelay(ScanController controller, LVMScanProgressListener progressListener) {
        this.controller = controller;
        this.progressListener = progressListener;
    }
}
