package com.sybedor.api.external.firmware;

/**
 * Serves both downloadSensorFirmware overloads. Results use LVMFirmwareStatus, which is shared
 * with LVMFirmwareUpdateListener.
 */
public interface LVMFirmwareDownloadListener {

    /**
     * Called when the download of firmware from the server has completed
     * @param result the result of the download
     * @param resultId the LVMStrings id of the message describing the result
     */
    void onFirmwareDownloadCompleted(LVMFirmwareStatus result, int resultId);

    /**
     * Called when the download of firmware from the server has started
     */
    void onFirmwareDownloadStarted();
}
