package com.sybedor;

import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;

/**
 * Carries the caller's listener to RepairLookupHandler, which reports the lookup result to it.
 */
public final class RepairResponseForwarder implements RepairResponseTarget {
    public final LVMBaaSResponseListener listener;

    public RepairResponseForwarder(LVMBaaSResponseListener listener) {
        this.listener = listener;
    }
}
