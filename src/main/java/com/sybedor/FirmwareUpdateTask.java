package com.sybedor;

import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStrings;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;

public final class FirmwareUpdateTask implements Runnable
{
    public final SensorConnection host;
    public final LVMFirmwareUpdateListener listener;

    public FirmwareUpdateTask(SensorConnection host, LVMFirmwareUpdateListener listener)
    {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Runs the upgrade on the calling thread. A FirmwareException is reported to the listener; when
     * no image was downloaded the link is still up, and the sensor goes back to Idle.
     */
    @Override
    public void run() {
       try {
           host.firmwareDownload.startUpgrade(host.adapter, new FirmwareListenerForwarder(this));
       }
       catch (FirmwareException e) {
           e.printStackTrace();
           if (host.firmwareDownload.firmwareData == null) {
               host.setSensorState(LVMSensorState.Idle);
               listener.onFirmwareUpgradeFinished(LVMFirmwareStatus.DOWNLOAD_FAILED, LVMStrings.FIRMWARE_NOT_DOWNLOADED);
           } else {
               listener.onFirmwareUpgradeFinished(LVMFirmwareStatus.UPGRADE_FAILED, LVMStrings.BLUETOOTH_NOT_CONNECTED);
           }
       }
    }
}
