package com.sybedor;

import com.sybedor.api.external.LVMStrings;
import com.sybedor.api.external.firmware.LVMFirmwareStatus;

import java.util.Arrays;

/**
 * Streams a downloaded firmware image to the sensor's bootloader on its own thread, one 15-byte
 * record at a time. The bootloader answers each record with "U" when it is ready for the next;
 * no answer fails the upgrade with FirmwareFailureTask.
 */
public final class FirmwareUpdater implements Runnable {
    public static final int RECORD_LENGTH = 15;

    public final byte[] firmwareData;
    public final BleConnection connection;
    public final FirmwareListenerForwarder updateListener;

    public FirmwareUpdater(byte[] firmwareData, BleConnection connection, FirmwareListenerForwarder updateListener) {
        this.firmwareData = firmwareData;
        this.connection = connection;
        this.updateListener = updateListener;
    }

    public final void performUpdate() {
        new Thread(this).start();
    }

    @Override
    public final void run() {
        BluetoothConnectionManager manager = (BluetoothConnectionManager) connection.link.manager;
        int records = firmwareData.length / RECORD_LENGTH;
        int percent = 0;
        FileLogger.logDebug("Flashing " + records + " records");
        // The link is the updater's until the end is reported. The boot loader restarts the sensor,
        // and the link drops, as soon as it has taken the last record; that drop is handled under
        // the manager's lock, so it follows the finish (which sets the sensor Idle) instead of being
        // overwritten by it. The connection's lock is taken first, as its writes take both.
        synchronized (connection) {
            synchronized (manager) {
                // The bootloader answers with single bytes and no prompt, so every byte is delivered.
                manager.rawMode = true;
                try {
                    for (int i = 0; i < records; i++) {
                        LvmMessage reply = connection.write(Arrays.copyOfRange(firmwareData, i * RECORD_LENGTH, (i + 1) * RECORD_LENGTH));
                        if (reply.status != 1 || !reply.response.contains("U")) {
                            FileLogger.logError("Bootloader did not take record " + i, null);
                            new FirmwareFailureTask(this).run();
                            return;
                        }
                        if ((i + 1) * 100 / records > percent) {
                            percent = (i + 1) * 100 / records;
                            updateListener.onFirmwareProgressUpdated(percent / 100f);
                        }
                    }
                } finally {
                    manager.rawMode = false;
                }
                updateListener.onFirmwareUpgradeFinished(LVMFirmwareStatus.UPGRADE_SUCCESS, LVMStrings.FIRMWARE_UPDATE_COMPLETE);
            }
        }
    }
}
