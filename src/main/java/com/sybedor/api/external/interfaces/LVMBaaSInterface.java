/*
 * Requests repair information for a VIN and DTC codes via LVMBaaSResponseListener.
 */
package com.sybedor.api.external.interfaces;

public interface LVMBaaSInterface {
    void performRepairInfoRequest(LVMBaaSResponseListener listener, String vin, final String[] dtcs);
}
