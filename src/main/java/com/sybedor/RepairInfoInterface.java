package com.sybedor;

import com.sybedor.api.external.interfaces.LVMBaaSInterface;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;

/**
 * Gateway helper for the repair-info (BaaS) report of a VIN and its trouble codes. The sensor's MAC
 * address goes with the request.
 */
public final class RepairInfoInterface implements LVMBaaSInterface {
    public final SensorConnection sensor;

    public RepairInfoInterface(SensorConnection sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void performRepairInfoRequest(LVMBaaSResponseListener listener, String vin, String[] dtcs) {
        RepairRequester.sendRepairRequest(new RepairResponseForwarder(listener), vin, dtcs, sensor.macAddress);
    }
}
