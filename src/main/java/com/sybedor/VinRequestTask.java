/*
 * Performs one VIN read on the running thread and reports the outcome to the listener. It reports
 * failure when the sensor is not Idle or refuses to become busy. Otherwise it reports the
 * VinReader result or the DataException message, and sets the sensor back to idle after the
 * attempt.
 */
package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.interfaces.LVMVinRetrievalListener;

public final class VinRequestTask implements Runnable {

    public final VinRetriever owner;
    public final LVMVinRetrievalListener listener;

    public VinRequestTask(VinRetriever owner, LVMVinRetrievalListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The state check and setSensorBusy are separate steps, and a refused busy switch reports
        // the same failure text as a non-Idle state.
        if (((SensorConnection) this.owner.sensor).sensorState == LVMSensorState.Idle) {

            if (!((SensorConnection) this.owner.sensor).setSensorBusy()) {
                listener.receivedVin(LVMResult.Fail("Invalid Sensor State"), "");
            } else {
                // Only DataException is caught. The sensor is set back to idle however the try
                // block ends.
                try {
                    String vin = new VinReader(((SensorConnection) this.owner.sensor).adapter).readVin();
                    // Success carries the VIN; every failure passes an empty VIN string.
                    listener.receivedVin(LVMResult.Success("VIN read successfully"), vin);
                } catch (DataException e) {
                    listener.receivedVin(LVMResult.Fail(e.getMessage()), "");
                } finally {
                    ((SensorConnection) this.owner.sensor).setSensorIdle();
                }
            }
        } else {
            listener.receivedVin(LVMResult.Fail("Invalid Sensor State"), "");
        }
    }
}
