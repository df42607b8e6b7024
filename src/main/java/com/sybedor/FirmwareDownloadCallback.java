/*
 * Checks a downloaded firmware image and reports the outcome to an LVMFirmwareDownloadListener,
 * keeping an accepted image on the shared FirmwareManager. Each completion clears
 * manager.downloadActive before reporting. Responses under 500 bytes are read as error text.
 * Longer ones must carry a marker in their last 30 bytes and have a length divisible by
 * FirmwareUpdater.RECORD_LENGTH.
 */
package com.sybedor;

import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;

import java.util.Arrays;

public final class FirmwareDownloadCallback implements DownloadListener {
    public final FirmwareManager manager;
    public final LVMFirmwareDownloadListener listener;

    public FirmwareDownloadCallback(FirmwareManager manager, LVMFirmwareDownloadListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDownloaded(String name, byte[] response) {
        this.manager.downloadActive = false;
        // A short body is read as a server message. One mentioning "not found", in any case,
        // reports an invalid custom version; any other reports a failed download.
        if (response.length < 500) {
            if (new String(response).toLowerCase().contains("not found")) {
                this.listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.INVALID_CUSTOM_VERSION, 110004);
            } else {
                this.listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.DOWNLOAD_FAILED, 110004);
            }
            return;
        }
        // Strip a trailing newline from the downloaded image
        if (response[response.length - 1] == '\n') {
            FileLogger.logDebug("Trimming trailing new line from fw");
            // The newline must go because the length check below needs an exact multiple, e.g. a
            // 1025-byte body ending in a newline becomes 1024 bytes.
            response = Arrays.copyOfRange(response, 0, response.length - 1);
        }

        int footerLength = 30;
        // At least 499 bytes remain after trimming, so the 30-byte tail always exists.
        byte[] footer = Arrays.copyOfRange(response, response.length - footerLength, response.length);
        String footerStr = new String(footer);

        if (footerStr.contains("ContosoDevices")) {
            int length = response.length;
            if (length % FirmwareUpdater.RECORD_LENGTH == 0) {
                FileLogger.logDebug("FW is valid");
                this.manager.firmwareData = response;
                FileLogger.logDebug("Firmware downloaded with size: " + response.length);
                this.listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.DOWNLOAD_COMPLETE, 110005);
                return;
            }
            FileLogger.logDebug("FW Length is invalid: " + response.length);
        }
        this.listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.DOWNLOAD_FAILED, 110004);
    }

    @Override
    public void onDownloadFailed(String status) {
        this.manager.downloadActive = false;
        // The status text is not used; this path always reports DOWNLOAD_FAILED.
        this.listener.onFirmwareDownloadCompleted(LVMFirmwareStatus.DOWNLOAD_FAILED, 120003);
    }
}
