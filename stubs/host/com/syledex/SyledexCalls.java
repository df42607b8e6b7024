// The start's calls of the barcode SDK that no plugin makes: still-image decoding
// (`Syledex.scanImage {"file":"vin.png"}`) and config from a template, a file or an https URL
// (`Syledex.config {"template":"vin"}`, `{"file":"..."}`, `{"url":"https://127.0.0.1:8443/vin.json"}`).
// Each prints its outcome as JSON, then the licence check's answer. With the setting
// syledex.configDir, the first call starts ConfigServer on syledex.configPort (default 8443).
package com.syledex;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.getcapacitor.host.Host;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class SyledexCalls {

    private static boolean serving;

    private SyledexCalls() {
    }

    public static void call(Host host, String method, String json) throws Exception {
        String dir = System.getProperty("syledex.configDir");
        if (dir != null && !serving) {
            int port = Integer.parseInt(System.getProperty("syledex.configPort", "8443"));
            ConfigServer.start(new File(dir), port);
            serving = true;
            System.out.println("config server https://127.0.0.1:" + port + "/ serves " + dir);
        }
        JSONObject options = new JSONObject(json);
        Activity activity = host.top();
        AtomicReference<Syledex.LicenseCheckResult> licence = new AtomicReference<>();
        Syledex.LicenseCheckListener listener = licence::set;
        SyledexConfig config = new SyledexConfig(activity, "", listener);
        AtomicReference<JSONObject> outcome = new AtomicReference<>();
        JSONObject line = new JSONObject().put("call", "Syledex." + method);
        SyledexConfigCallback configured = new SyledexConfigCallback() {
            @Override
            public void onSuccess() {
                JSONArray enabled = new JSONArray();
                for (Syledex.DecoderType type : config.getDecoderConfig().GetEnabledDecoders()) {
                    enabled.put(type.name());
                }
                outcome.set(put(line, "resolve", put(new JSONObject(), "enabled", enabled)));
            }

            @Override
            public void onFail(SyledexException exception) {
                outcome.set(put(line, "reject", exception.getMessage()));
            }
        };
        if (method.equals("scanImage")) {
            SyledexHelper.scanImage(BitmapFactory.decodeFile(options.getString("file")), config, (results, images, full) -> {
                JSONArray found = new JSONArray();
                for (Syledex.Result result : results) {
                    found.put(result.textualData);
                }
                outcome.set(put(line, "resolve", put(new JSONObject(), "results", found)));
            }, activity);
        } else if (method.equals("config") && options.has("template")) {
            SyledexHelper.applyConfigSettingsFromTemplate(activity, config,
                    SyledexConfigTemplate.valueOf(options.getString("template").toUpperCase(Locale.ROOT)), configured);
        } else if (method.equals("config") && options.has("file")) {
            SyledexHelper.applyConfigSettingsFromFile(config, options.getString("file"), configured);
        } else if (method.equals("config")) {
            SyledexHelper.applyConfigSettingsFromURL(config, options.getString("url"), configured);
        } else {
            throw new IllegalArgumentException("no call Syledex." + method);
        }
        for (long end = System.currentTimeMillis() + 30_000;
             (outcome.get() == null || licence.get() == null) && System.currentTimeMillis() < end; ) {
            host.step();
            Thread.sleep(20);
        }
        System.out.println(outcome.get() != null ? outcome.get() : put(line, "reject", "no answer"));
        Syledex.LicenseCheckResult answer = licence.get();
        System.out.println(answer == null ? "{\"licence\":null}" : new JSONObject().put("licence",
                new JSONObject().put("code", answer.code).put("message", answer.message)));
        Reference.reachabilityFence(listener);
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
