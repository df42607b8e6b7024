package com.sybedor;

/**
 * Whether the connected sensor runs firmware 4.0 or later.
 */
public abstract class DeviceVersionCheck {
    public static boolean isVersionAtLeast4() {
        return ((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getRoundedValue() >= 4.0d;
    }
}
