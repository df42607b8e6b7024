package com.sybedor.api.external.firmware;

/**
 * An upgrade can fail in two ways: as a FirmwareException thrown by startFirmwareUpdate, or as
 * UPGRADE_FAILED reported here. Progress 0.5 means halfway.
 */
public interface LVMFirmwareUpdateListener {

    /**
     * Called when the probed firmware upgrade has finished
     *  @param status the result of the firmware update attempt
     * @param resultId the LVMStrings id of the message describing the result
     */
    void onFirmwareUpgradeFinished(LVMFirmwareStatus status, int resultId);

    /**
     * Called when the firmware upgrade progressed has changed
     * @param progress the progress of the firmware upgrade (from 0-1)
     */
    void onFirmwareProgressUpdated(float progress);

    /**
     * Called when the firmware upgrade process has started
     */
    void onFirmwareUpgradeStarted();

}
