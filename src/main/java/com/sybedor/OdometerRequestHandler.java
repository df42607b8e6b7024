/*
 * Reads the odometer for a VIN on a new thread for each request and reports the outcome and the
 * reading to the listener. The sensor is claimed as Busy before the read and set back to Idle
 * before the listener is called.
 */
package com.sybedor;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMSensorState;
import com.sybedor.api.external.interfaces.LVMOdometerRequestInterface;
import com.sybedor.api.external.interfaces.LVMOdometerRequestListener;

/**
 * Reads the odometer on its own thread, as VinRetriever reads the VIN: only an Idle sensor is
 * asked, it is Busy meanwhile, and the listener is called exactly once.
 */
public final class OdometerRequestHandler implements LVMOdometerRequestInterface {

    public final SensorConnection sensor;

    public OdometerRequestHandler(SensorConnection sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void requestOdometer(final LVMOdometerRequestListener listener, final String vin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A sensor that is not Idle, or one that setSensorBusy does not claim, is rejected
                // at once. It is not set Idle here, since this request never claimed it.
                if (sensor.sensorState != LVMSensorState.Idle || !sensor.setSensorBusy()) {
                    listener.receivedOdometerResult(LVMResult.Fail("Invalid Sensor State"), 0);
                    return;
                }
                LVMResult result;
                // Stays 0 when the read throws, so a failed result is reported with an odometer of
                // 0.
                double odometer = 0;
                try {
                    odometer = new OdometerReader(sensor.adapter, vin).readOdometer();
                    result = LVMResult.Success("Odometer read successfully");
                } catch (ObdException | DataException e) {
                    FileLogger.logDebug("Odometer: " + e.getMessage());
                    result = LVMResult.Fail(e.getMessage());
                }
                // Idle is restored before the listener runs, whether the read succeeded or threw
                // ObdException or DataException, so the listener may use the sensor again.
                sensor.setSensorIdle();
                listener.receivedOdometerResult(result, odometer);
            }
        }).start();
    }
}
