/*
 * Links a finished firmware version check to the download. When the check reports back, it starts
 * the download on the stored FirmwareManager, using the listener and account given at
 * construction.
 */
package com.sybedor;

import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;

public final class FirmwareDownloadStarter implements LVMVersionCheckListener {

	public final FirmwareManager updater;
    public final LVMFirmwareDownloadListener listener;
    public final String account;

    public FirmwareDownloadStarter(FirmwareManager updater, LVMFirmwareDownloadListener listener, String account) {
        this.updater = updater;
        this.listener = listener;
        this.account = account;
    }

    @Override
    public final void onVersionCheckComplete(float versionNumber) {
        // The reported version number is not used.
        updater.downloadFirmware(listener, account);
    }
}
