package com.sybedor;

import android.content.Context;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.LVMStringMessage;
import com.sybedor.api.external.LVMStrings;
import com.sybedor.api.external.clearing.interfaces.LVMClearInterface;
import com.sybedor.api.external.clearing.interfaces.LVMClearProgressListener;
import com.sybedor.api.external.scanning.LVMModule;

/**
 * Clears trouble codes with OBD-II mode 04 (clear diagnostic information), which the vehicle
 * confirms with 44. Runs on its own thread while the sensor is Busy.
 */
public final class ModuleClearHandler implements LVMClearInterface {
    public final SensorConnection sensor;
    public final Context context;

    public ModuleClearHandler(SensorConnection sensor, Context context) {
        this.sensor = sensor;
        this.context = context;
    }

    @Override
    public final void performModuleClear(final LVMModule module, final String vin, final LVMClearProgressListener listener) {
        if (!sensor.setSensorBusy()) {
            listener.onError(LVMResult.InvalidSensorState());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileLogger.logDebug("Clearing codes of " + module.getAcronym() + " for " + vin);
                listener.onProgressUpdate(0f);
                LvmMessage reply = sensor.adapter.sendCommand("04");
                sensor.setSensorIdle();
                listener.onProgressUpdate(1f);
                if (reply.status == 1 && reply.response.contains("44")) {
                    listener.onClearComplete(new LVMResult(LVMStatus.SUCCESS, LVMStrings.CLEAR_SUCCESSFUL, LVMStringMessage.getDescriptiveMessage(LVMStrings.CLEAR_SUCCESSFUL)));
                } else {
                    listener.onError(new LVMResult(LVMStatus.ERROR, LVMStrings.CLEAR_FAILED, reply.response));
                }
            }
        }).start();
    }
}
