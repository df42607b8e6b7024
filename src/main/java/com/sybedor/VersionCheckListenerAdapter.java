/*
 * Wraps a version-check listener: it logs the latest firmware version the server returned, then
 * passes that value unchanged to the wrapped listener.
 */
package com.sybedor;

import com.sybedor.api.external.communication.LVMVersionCheckListener;

public final class VersionCheckListenerAdapter implements LVMVersionCheckListener
{
    public final SensorConnection host;
    public final LVMVersionCheckListener listener;

    public VersionCheckListenerAdapter(SensorConnection host, LVMVersionCheckListener listener)
    {
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void onVersionCheckComplete(float latestFirmwareVersion)
    {
        LogDelegate.log("Server returned latest firmware: " + latestFirmwareVersion);
        listener.onVersionCheckComplete(latestFirmwareVersion);
    }
}
