/*
 * Runnable that, when run, tells the given updater's listener that the firmware upgrade failed,
 * with code 110006.
 */
package com.sybedor;

import com.sybedor.api.external.firmware.LVMFirmwareStatus;

public final class FirmwareFailureTask implements Runnable {
    public final FirmwareUpdater upgrader;

    public FirmwareFailureTask(FirmwareUpdater upgrader) {
        this.upgrader = upgrader;
    }

    @Override
    public final void run() {
        // updateListener is read when the task runs, not when it is built.
        upgrader.updateListener.onFirmwareUpgradeFinished(LVMFirmwareStatus.UPGRADE_FAILED, 110006);
    }
}
