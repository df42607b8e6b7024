/*
 * Serves VIN requests by starting a new thread per call that runs a VinRequestTask, so requestVin
 * returns at once and the listener is called from that thread.
 */
package com.sybedor;

import com.sybedor.api.external.interfaces.LVMVinRetrievalInterface;
import com.sybedor.api.external.interfaces.LVMVinRetrievalListener;

public final class VinRetriever implements LVMVinRetrievalInterface {

    public final SensorInterfaceMarker sensor;

    public VinRetriever(SensorConnection connection) {
        // Taking a SensorConnection keeps VinRequestTask's casts of sensor valid.
        this.sensor = connection;
    }

    @Override
    public final void requestVin(final LVMVinRetrievalListener completedHandler) {
        Runnable vinThread = new VinRequestTask(this, completedHandler);
        new Thread(vinThread).start();
    }

}
