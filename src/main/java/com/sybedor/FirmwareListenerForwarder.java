/*
 * Relays each firmware-upgrade callback to the listener of the FirmwareUpdateTask it wraps,
 * logging it first. The finish callback also acts: UPGRADE_SUCCESS sets the host's sensor state to
 * Idle before the listener is told, so the listener sees the state already reset.
 */
package com.sybedor;

import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;

public final class FirmwareListenerForwarder implements LVMFirmwareUpdateListener {
    public final FirmwareUpdateTask updateTask;

    public FirmwareListenerForwarder(FirmwareUpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    @Override
    public void onFirmwareUpgradeStarted() {
        LogDelegate.log("onFirmwareUpgradeStarted");
        updateTask.listener.onFirmwareUpgradeStarted();
    }

    @Override
    public void onFirmwareProgressUpdated(float fractionComplete) {
        LogDelegate.log("onFirmwareProgressUpdated " + fractionComplete);
        updateTask.listener.onFirmwareProgressUpdated(fractionComplete);
    }

    @Override
    public void onFirmwareUpgradeFinished(LVMFirmwareStatus firmwareStatus, int errorCode) {
        // name() on a null status throws here, before the host or listener is reached.
        LogDelegate.log("onFirmwareUpgradeFinished " + firmwareStatus.name() + " " + errorCode);
        if (firmwareStatus == LVMFirmwareStatus.UPGRADE_SUCCESS) {
            updateTask.host.setSensorState(LVMSensorState.Idle);
        }
        updateTask.listener.onFirmwareUpgradeFinished(firmwareStatus, errorCode);
    }
}
