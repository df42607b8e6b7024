package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;

/**
 * The scan thread: stores the VIN the caller gave and runs the scan. A failure frees the sensor
 * and is reported to the progress listener.
 */
public final class ScanRunnable implements Runnable {
    public final ScanController controller;
    public final LVMScanType type;

    public ScanRunnable(ScanController controller, LVMScanType type) {
        this.controller = controller;
        this.type = type;
    }

    @Override
    public final void run() {
        try {
            controller.setVin(controller.scanTag);
            controller.runScan(type);
        } catch (RuntimeException e) {
            LogUtil.logException("Scan failed", e);
            controller.sensorConnection.setSensorIdle();
            controller.progressHandler.progressListener.onError(LVMResult.Fail("Scan failed"));
        }
    }
}
