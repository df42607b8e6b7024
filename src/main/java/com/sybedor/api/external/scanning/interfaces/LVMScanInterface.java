package com.sybedor.api.external.scanning.interfaces;

import com.sybedor.api.external.communication.LVMInteractionListener;
import com.sybedor.api.external.scanning.Infopassing.LVMScanType;
import com.sybedor.api.external.scanning.communication.LVMScanProgressListener;

/**
 * performScan returns nothing. Progress, the scanned modules and any failure all come back through
 * progressListener.
 */
public interface LVMScanInterface {

    /**
     *
     * @param vin Describes the VIN of the vehicle which is scanned.
     * @param type Specifies the type of scan to be performed,
     * @param interactionListener listener for user interaction
     * @param progressListener A progress listener to notify state and progress of the scanning process
     */
    void performScan(String vin, LVMScanType type, LVMInteractionListener interactionListener, LVMScanProgressListener progressListener);
}
