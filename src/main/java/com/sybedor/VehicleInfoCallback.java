/*
 * Wraps an LVMVehicleInfoListener as a LogSink; VehicleInfoService gives each fetcher one as its
 * callback.
 */
package com.sybedor;

import com.sybedor.api.external.communication.LVMVehicleInfoListener;

public final class VehicleInfoCallback implements LogSink {

    public final LVMVehicleInfoListener listener;

    public VehicleInfoCallback(LVMVehicleInfoListener listener) {
        this.listener = listener;
    }
}
