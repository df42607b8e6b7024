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
import java.util.regex.Pattern;

/**
 * Clears a module's trouble codes on its own thread while the sensor is Busy. The emissions module
 * (OBD2) takes OBD-II mode 04, which the vehicle confirms with 44. Any other module is cleared the
 * way the last scan of the VIN read it: at that address, with UDS ClearDiagnosticInformation
 * ($14 FFFFFF) where the scan read it with UDS $19, KWP2000's ($14 FF00) where it read it with
 * KWP $18, $17 or $13, GMLAN's ($04) where it read it with $A9, and on a TP2.0 channel (KWP
 * $14 FF00) where it read it over one; the module confirms with 54, or 44 on GMLAN. A module that
 * scan did not read so cannot be cleared.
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
                // the positive response, 44 to mode 04 or GMLAN's $04 or 54 to $14; a negative one is 7F, the service and a code
                if ((bytes.contains("44") || bytes.contains("54")) && !bytes.contains("7F")) {
                    listener.onClearComplete(new LVMResult(LVMStatus.SUCCESS, LVMStrings.CLEAR_SUCCESSFUL, LVMStringMessage.getDescriptiveMessage(LVMStrings.CLEAR_SUCCESSFUL)));
                } else {
                    listener.onError(new LVMResult(LVMStatus.ERROR, LVMStrings.CLEAR_FAILED, reply));
                }
            }
        }).start();
    }

    /** The module's reply to the clear, or why it was not sent. */
    private String clearScannedModule(String acronym, String vin) {
        EnhancedData read = null;
        for (EnhancedData store : sensor.scannedModules.getOrDefault(vin, Collections.emptyList())) {
            // the module list's acronym, after the make's prefix (BMW and the chassis code, VAG and
            // its code, VAGglob) and before the mark of the bus or pin the scan read it on (BCM*MS, ABS_PIN_7)
            String listed = store.acronym.split("\\*|_PIN_")[0];
            if ((store.acronym.equals(acronym) || listed.matches("(BMW.{4}|VAG.{3}|VAGglob)?" + Pattern.quote(acronym)))
                    && (store.route != null || store.extraData != null && store.extraData.containsKey("READ_FROM_TP2"))) {
                read = store;
            }
        }
        if (read == null) {
            return "No scan of " + vin + " read " + acronym + " with UDS, KWP, GMLAN or TP2.0";
        }
        if (read.route == null) {
            return clearOverTp2(read);
        }
        List<String> route = read.route;
        for (String command : route.subList(0, route.size() - 1)) {
            sensor.adapter.sendCommand(command);
        }
        String request = route.get(route.size() - 1);
        String service = ObdAdapter.service(request);
        String clear = service.equals("19") ? "14FFFFFF" : service.equals("A9") ? "04" : "14FF00";
        String reply = sensor.adapter.sendCommand((ObdAdapter.lengthFirst(request) ? String.format(Locale.US, "%02X", clear.length() / 2) : "") + clear).response;
        // back as a scan leaves the adapter: on the car's own protocol, with the defaults
        if (route.stream().anyMatch(command -> command.substring(2).startsWith("SP"))) {
            sensor.adapter.isOkResponse((AdapterCommands.useAtPrefix ? "ATSP" : "LMSP") + sensor.adapter.protocolCode);
        }
        sensor.adapter.isOkResponse(AdapterCommands.useAtPrefix ? "ATD" : "LMD");
        return reply;
    }

    /** Opens a TP2.0 channel to the module as the scan's second VW pass does, and clears it there. */
    private String clearOverTp2(EnhancedData store) {
        sensor.adapter.isOkResponse(AdapterCommands.getHeadersOnCommand());
        sensor.adapter.isOkResponse("LMCR1");
        Tp2Connection channel = new Tp2Connection(store, true);
        channel.tpAddress = ((String) store.extraData.get("TP2")).toUpperCase(Locale.US);
        String reply = channel.openChannel() == 2 ? channel.sendReadOrClear(false) : "NO DATA";
        sensor.adapter.setRetryAllowed(true);
        sensor.adapter.isOkResponse(AdapterCommands.useAtPrefix ? "ATD" : "LMD");
        return reply;
    }
}
