package com.sybedor;

import android.content.Context;

import com.google.gson.Gson;
import com.sybedor.core.vehicleinfo.SquishVINEntry;
import com.sybedor.core.vehicleinfo.SquishVINYMMEEntry;
import com.sybedor.core.vehicleinfo.YMMEDB;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Year, make, model and engine of a VIN from the vins.json asset: the squish VIN (the first 11
 * characters without the check digit) names an index entry whose first YMME record is used.
 */
public final class VinVehicleInfo {
    public static YMMEDB database;

    public static String squishVin(String vin) {
        return vin.substring(0, 8) + vin.substring(9, 11);
    }

    /**
     * Returns "Model Year", "Make", "Model" and "Engine Type", or an empty map for a VIN that is too
     * short or not in the data.
     */
    public static synchronized HashMap<String, String> lookupVehicleInfo(Context context, String vin) {
        HashMap<String, String> info = new HashMap<>();
        if (database == null) {
            try (Reader reader = new InputStreamReader(context.getAssets().open("vins.json"), StandardCharsets.UTF_8)) {
                database = new Gson().fromJson(reader, YMMEDB.class);
            } catch (Exception e) {
                LogUtil.logException("Cannot read vins.json", e);
                return info;
            }
        }
        Integer id = vin == null || vin.length() < 11 ? null : database.squishVins.get(squishVin(vin.toUpperCase()));
        if (id == null) {
            return info;
        }
        for (SquishVINEntry entry : database.ymmeCollection) {
            if (entry.id == id) {
                SquishVINYMMEEntry ymme = entry.getEntry();
                info.put("Model Year", String.valueOf(ymme.year));
                info.put("Make", ymme.make);
                info.put("Model", ymme.model);
                info.put("Engine Type", ymme.engine);
            }
        }
        return info;
    }
}
