/*
 * Callbacks for sensor errors, connection, disconnection, state changes and available firmware
 * upgrades.
 */
package com.sybedor.api.external.communication;

import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.LVMStatus;

/**
 * An interface to listen for certain sensor events
 */
public interface LVMSensorListener {

    void onError(final LVMStatus status, final int errCode);

    /**
     * Reports whether initialization succeeded, failed or entered recovery mode.
     */
    void onSensorHasConnected(final SensorConnectionStatus status);

    void onSensorHasDisconnected();

    void onSensorStateChange(final LVMSensorState newState);

    /**
     * Passes both current and newer firmware versions as floats.
     */
    void onUpgradeAvailable(final float currentSensorVersion, final float newFirmwareVersion);
}
