package com.sybedor;

public final class ThirtyOneSecondTimeout extends SimpleValuePid
{
    public ThirtyOneSecondTimeout(DeviceConnection deviceConnection)
    {
        // All arguments are constants, so every instance is configured identically.
        super(deviceConnection, 2, 31, MaintenanceUnit.seconds);
    }
}
