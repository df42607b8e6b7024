// The start's calls of the sensor SDK's gateway that no plugin method makes, on the gateway the
// Bluedriver plugin created (so on its connection): `Gateway.retrieveYearMakeModelEngineInformation
// {"vin":"..."}`, `Gateway.retrieveTSBInformation {"vin"}`, `Gateway.retrieveRecallInformation
// {"vin"}`, `Gateway.performRepairInfoRequest {"vin","dtcs":["P0300"]}`, `Gateway.requestMilStatus {}`
// and `Gateway.performModuleClear {"vin","module":"ABS"}`. The answer its listener gets is printed
// as one JSON line, {"call":"Gateway.x","resolve":{the values}} or {...,"reject":"description"}.
package com.ralderix.bluedriver;

import com.getcapacitor.host.Host;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sybedor.api.external.LVMGateway;
import com.sybedor.api.external.LVMResult;
import com.sybedor.api.external.LVMStatus;
import com.sybedor.api.external.baas.reportbody.LVMBaaSReport;
import com.sybedor.api.external.clearing.interfaces.LVMClearProgressListener;
import com.sybedor.api.external.communication.LVMVehicleInfoListener;
import com.sybedor.api.external.interfaces.LVMBaaSResponseListener;
import com.sybedor.api.external.scanning.LVMModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class GatewayCalls {

    private GatewayCalls() {
    }

    public static void call(Host host, String method, String json) throws Exception {
        JSONObject options = new JSONObject(json);
        String vin = options.optString("vin");
        Map<String, Object> plugins = ReflectionHelpers.getField(host.bridge, "plugins");
        LVMGatewayProxy proxy = ReflectionHelpers.getField(plugins.get("Bluedriver"), "gateway");
        LVMGateway gateway = ReflectionHelpers.getField(proxy, "gateway");
        AtomicReference<JsonObject> answer = new AtomicReference<>();
        Answer answered = (result, values) -> {
            JsonObject line = new JsonObject();
            line.addProperty("call", "Gateway." + method);
            if (result.getStatus() == LVMStatus.SUCCESS) {
                line.add("resolve", new Gson().toJsonTree(values));
            } else {
                line.addProperty("reject", result.getDescription());
            }
            answer.set(line);
        };
        LVMVehicleInfoListener vehicleInfo = new LVMVehicleInfoListener() {
            @Override
            public void onYearMakeModelEngineInfoRequestComplete(LVMResult status, String year, String make, String model, String engine) {
                Map<String, String> values = new LinkedHashMap<>();
                values.put("year", year);
                values.put("make", make);
                values.put("model", model);
                values.put("engine", engine);
                answered.with(status, values);
            }

            @Override
            public void onTSBRequestComplete(LVMResult status, String tsbInfo) {
                answered.with(status, Map.of("tsb", tsbInfo));
            }

            @Override
            public void onRecallRequestComplete(LVMResult status, String recallInfo) {
                answered.with(status, Map.of("recall", recallInfo));
            }

            @Override
            public void onError(LVMResult status) {
                answered.with(status, null);
            }
        };
        switch (method) {
            case "retrieveYearMakeModelEngineInformation":
                gateway.retrieveYearMakeModelEngineInformation(vin, vehicleInfo);
                break;
            case "retrieveTSBInformation":
                gateway.retrieveTSBInformation(vin, vehicleInfo);
                break;
            case "retrieveRecallInformation":
                gateway.retrieveRecallInformation(vin, vehicleInfo);
                break;
            case "performRepairInfoRequest":
                JSONArray dtcs = options.optJSONArray("dtcs");
                String[] codes = new String[dtcs == null ? 0 : dtcs.length()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = dtcs.getString(i);
                }
                gateway.performRepairInfoRequest(new LVMBaaSResponseListener() {
                    @Override
                    public void onError(LVMResult status) {
                        answered.with(status, null);
                    }

                    @Override
                    public void requestComplete(LVMResult status, LVMBaaSReport report) {
                        answered.with(status, report);
                    }
                }, vin, codes);
                break;
            case "requestMilStatus":
                gateway.requestMilStatus(answered::with);
                break;
            case "performModuleClear":
                String module = options.getString("module");
                gateway.performModuleClear(new LVMModule(module, module, null, null, null), vin, new LVMClearProgressListener() {
                    @Override
                    public void onClearComplete(LVMResult result) {
                        answered.with(result, result);
                    }

                    @Override
                    public void onError(LVMResult error) {
                        answered.with(error, null);
                    }

                    @Override
                    public void onProgressUpdate(float progress) {
                    }
                });
                break;
            default:
                throw new IllegalArgumentException("no call Gateway." + method);
        }
        for (long end = System.currentTimeMillis() + 60_000; answer.get() == null && System.currentTimeMillis() < end; ) {
            host.step();
            Thread.sleep(20);
        }
        System.out.println(answer.get() != null ? answer.get() : "{\"call\":\"Gateway." + method + "\",\"reject\":\"no answer\"}");
    }

    private interface Answer {
        void with(LVMResult result, Object values);
    }
}
