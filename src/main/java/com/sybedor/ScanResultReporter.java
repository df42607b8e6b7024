/*
 * Converts each scanned EnhancedData store into an LVMModule with its trouble codes. It then
 * records the raw results under the scan tag, frees the sensor, and reports success with the
 * module list to the caller's progress listener.
 */
package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.scanning.LVMModule;
import com.sybedor.api.external.scanning.LVMTroubleCode;

import java.util.ArrayList;
import java.util.List;

/**
 * VehicleScanner's listener: turns the scanned stores into LVMModules and hands them to the
 * caller. The sensor is set back to Idle first, so the caller may use it from onScanComplete.
 */
public final class ScanResultReporter implements ScanResultListener {
    public final ScanController controller;

    public ScanResultReporter(ScanController controller) {
        this.controller = controller;
    }

    public final void onScanGenericCompleted(ArrayList results, ArrayList pendingCodes) {
        List<LVMModule> modules = new ArrayList<>();
        for (Object result : results) {
            EnhancedData store = (EnhancedData) result;
            List<LVMTroubleCode> codes = new ArrayList<>();
            for (int i = 0; i < store.codes.size(); i++) {
                // The codes list drives the loop. A code with no description or status at the same
                // index gets an empty string, so lists of uneven length do not throw; for example,
                // 3 codes and 2 descriptions give the third code an empty description.
                String description = i < store.descriptions.size() ? store.descriptions.get(i) : "";
                String status = i < store.statuses.size() ? store.statuses.get(i) : "";
                codes.add(new LVMTroubleCode(store.codes.get(i), description, status));
            }
            modules.add(new LVMModule(store.acronym, store.description, store.module, store.source, codes));
        }
        // Keeps the raw store list under the scan tag, not the converted modules.
        controller.sensorConnection.scannedModules.put(controller.scanTag, results);
        controller.sensorConnection.setSensorIdle();
        controller.progressHandler.progressListener.onScanComplete(LVMResult.Success("Scan complete"), modules);
    }
}
