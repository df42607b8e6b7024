/*
 * A SimpleValuePid built with 2 and 31, reporting in seconds.
 */
package com.sybedor;

public final class EngineRunTimePid extends SimpleValuePid
{
    public EngineRunTimePid(DeviceConnection deviceConnection)
    {
        super(deviceConnection, 2, 31, MaintenanceUnit.seconds);
    }
}
