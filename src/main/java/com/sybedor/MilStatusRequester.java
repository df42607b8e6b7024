/*
 * Starts an asynchronous MIL status read on a new background thread, but only while the sensor
 * connection is idle.
 */
package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.interfaces.LVMMilInterface;
import com.sybedor.api.external.interfaces.LVMMilStatusListener;

public final class MilStatusRequester implements LVMMilInterface {
    public final SensorInterfaceMarker sensor;

    public MilStatusRequester(SensorConnection sensorConnection) {
        // The constructor accepts only a SensorConnection, so the cast in requestMilStatus always
        // holds.
        this.sensor = sensorConnection;
    }

    @Override
    public final void requestMilStatus(LVMMilStatusListener listener) {
        // Any non-idle state is answered at once, on the caller's thread, with a null report.
        if (((SensorConnection) this.sensor).sensorState != LVMSensorState.Idle) {
            listener.onMilStatusAvailable(LVMResult.InvalidSensorState(), null);
        } else {
            new Thread(new MilStatusTask(this, listener)).start();
        }
    }
}
