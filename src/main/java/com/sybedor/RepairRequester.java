package com.sybedor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.LVMStringMessage;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;

/**
 * Sends a repair lookup request
 */
public final class RepairRequester {

    /**
     * Sends a repair lookup request
     *
     * @param forwarder Forwards the {@link ResultHolder} message from {@link RepairLookupHandler} to the client
     * @param vin String The VIN of the vehicle being serviced
     * @param dtcs Array of DTCs from the module scan
     * @param mac MAC address sent with the request
     */
    public static void sendRepairRequest(RepairResponseForwarder forwarder, String vin, String[] dtcs, String mac) {

        // Construct a repair lookup
        if (!VinDecoder.isValidVin(vin)) {
            // An invalid VIN reports 4102 to the listener and sends no request.
            LogUtil.logInfo("Invalid VIN passed");
            LVMBaaSResponseListener listener = forwarder.listener;
            listener.onError(new LVMResult(LVMStatus.ERROR, 4102, LVMStringMessage.getDescriptiveMessage(4102)));
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("vin", vin);
        body.addProperty("mac", mac);
        JsonArray jsonDtcs = new JsonArray();
        // dtcs must not be null. An empty array sends an empty list.
        for (String dtc : dtcs) {
            jsonDtcs.add(dtc);
        }
        body.add("dtcs", jsonDtcs);

        // The payload is {"vin": ..., "mac": ..., "dtcs": [...]}.
        String payload = body.toString();
        // Send the request
        RepairLookupClient.sendRepairLookup(payload, new RepairLookupHandler(forwarder));
    }
}
