package com.sybedor;

import com.sybedor.api.external.firmware.FirmwareException;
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
     * Runs the upgrade on the calling thread. A FirmwareException is only printed, and the catch
     * does not notify the listener.
     */
    @Override
    public void run() {
       try {
           host.firmwareDownload.startUpgrade(host.adapter, new FirmwareListenerForwarder(this));
       }
       catch (FirmwareException e) {
           e.printStackTrace();
       }
    }
}
