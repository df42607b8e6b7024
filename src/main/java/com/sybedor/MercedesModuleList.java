package com.sybedor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the Mercedes module list of one bus (ModuleScanManager.getVehicleModules). The ECU lists name
 * modules by acronym only; mercedes/ecus.json gives each acronym its request and response ids
 * ("$" + hex, or decimal) and its diagnostic protocol ("UDS" or "KWP").
 */
public final class MercedesModuleList {
    public Context context;
    public final String vin;
    public int year;
    public String chassisCode = "000";
    public final ObdProtocolType protocolType;
    public boolean canList;
    public final ArrayList<EnhancedData> modules = new ArrayList<>();
    private JsonObject ecus;

    public MercedesModuleList(String vin, ObdProtocolType protocolType) {
        this.vin = vin;
        this.protocolType = protocolType;
    }

    /** Returns null for a module that mercedes/ecus.json does not list. */
    public final EnhancedData createModule(String acronym, String description, String light, String category) {
        if (ecus == null) {
            ecus = new Gson().fromJson(ObdUtils.readAssetFile(context, "mercedes/ecus.json"), JsonObject.class);
        }
        JsonObject ecu = ecus.getAsJsonObject(acronym);
        if (ecu == null) {
            return null;
        }
        HashMap extraData = new HashMap();
        extraData.put("PROTOCOL", ecu.get("protocol").getAsString());
        EnhancedData module = new EnhancedData(acronym, light, category, description, ecu.get("request").getAsString(),
                ecu.get("response").getAsString(), canList ? ObdProtocolType.CAN : protocolType, true, extraData, 1);
        module.dataMap.put("MBVARIANTS", new ArrayList<EnhancedData>());
        return module;
    }

    /** Drops modules listed twice. */
    public final void finalizeModules() {
        ArrayList<EnhancedData> unique = new ArrayList<>();
        for (EnhancedData module : modules) {
            if (!unique.contains(module)) {
                unique.add(module);
            }
        }
        modules.clear();
        modules.addAll(unique);
    }
}
