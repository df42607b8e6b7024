package com.sybedor;

import android.content.Context;

import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.LVMStringMessage;
import com.sybedor.api.external.LVMStrings;
import com.sybedor.api.external.clearing.interfaces.LVMClearInterface;
import com.sybedor.api.external.clearing.interfaces.LVMClearProgressListener;
import com.sybedor.api.external.scanning.LVMModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Clears a module's trouble codes on its own thread while the sensor is Busy. The emissions module
 * (OBD2) takes OBD-II mode 04, which the vehicle confirms with 44. Any other module is cleared the
 * way the last scan of the VIN read it: at that address, with UDS ClearDiagnosticInformation
 * ($14 FFFFFF) where the scan read it with UDS $19, or KWP2000's ($14 FF00) where it read it with
 * KWP $18, $17 or $13; the module confirms with 54. A module that scan did not read so cannot be
 * cleared.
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
                boolean emissions = module.getAcronym().equals("OBD2");
                String reply = emissions ? sensor.adapter.sendCommand("04").response : clearScannedModule(module.getAcronym(), vin);
                sensor.setSensorIdle();
                listener.onProgressUpdate(1f);
                List<String> bytes = Arrays.asList(reply.replace(">", " ").trim().split("\\s+"));
                // the positive response, 44 to mode 04 or 54 to $14; a negative one is 7F 14 and a code
                if (bytes.contains(emissions ? "44" : "54") && !bytes.contains("7F")) {
                    listener.onClearComplete(new LVMResult(LVMStatus.SUCCESS, LVMStrings.CLEAR_SUCCESSFUL, LVMStringMessage.getDescriptiveMessage(LVMStrings.CLEAR_SUCCESSFUL)));
                } else {
                    listener.onError(new LVMResult(LVMStatus.ERROR, LVMStrings.CLEAR_FAILED, reply));
                }
            }
        }).start();
    }

    /** The module's reply to the clear, or why it was not sent. */
    private String clearScannedModule(String acronym, String vin) {
        List<String> route = null;
        for (EnhancedData store : sensor.scannedModules.getOrDefault(vin, Collections.emptyList())) {
            // the scan marks the bus it read a module on after a '*' (BCM*MS)
            if (store.acronym.equals(acronym) || store.acronym.startsWith(acronym + "*")) {
                route = store.route;
            }
        }
        if (route == null) {
            return "No scan of " + vin + " read " + acronym + " with UDS or KWP";
        }
        for (String command : route.subList(0, route.size() - 1)) {
            sensor.adapter.sendCommand(command);
        }
        String read = route.get(route.size() - 1);
        String clear = ObdAdapter.service(read).equals("19") ? "14FFFFFF" : "14FF00";
        String reply = sensor.adapter.sendCommand((ObdAdapter.lengthFirst(read) ? String.format(Locale.US, "%02X", clear.length() / 2) : "") + clear).response;
        // back as a scan leaves the adapter: on the car's own protocol, with the defaults
        if (route.stream().anyMatch(command -> command.substring(2).startsWith("SP"))) {
            sensor.adapter.isOkResponse((AdapterCommands.useAtPrefix ? "ATSP" : "LMSP") + sensor.adapter.protocolCode);
        }
        sensor.adapter.isOkResponse(AdapterCommands.useAtPrefix ? "ATD" : "LMD");
        return reply;
    }
}
