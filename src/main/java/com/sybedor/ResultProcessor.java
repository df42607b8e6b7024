/*
 * Builds JSON analytics events for vehicle scans and queues them for sending in the background.
 * createLogBundle makes the base event from device, sensor, locale, UTC time and Wi-Fi fields.
 * appendScanDetails adds the scan type, vehicle data looked up from the VIN and the scan's codes,
 * which appendCodeResults sorts into confirmed, pending, permanent and per-acronym groups.
 * logAnalytics drops null events and events from listed countries, then queues an
 * AnalyticsSendTask. The code arrays and maps are instance fields, so results build up across
 * calls on the same instance.
 */
package com.sybedor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultProcessor {
    public AnalyticsReportStore reportStore;
    /**
     * Filled by appendCodeResults and never cleared here, so each call adds to what earlier calls
     * left. The same object is put into each result bundle.
     */
    public final JSONArray confirmedCodes = new JSONArray();
    public final JSONArray pendingCodes = new JSONArray();
    public final JSONArray permanentCodes = new JSONArray();
    public final JSONObject enhancedResults = new JSONObject();
    /**
     * Maps each acronym to the codes gathered over every call. It uses raw types, and keys are
     * cast to String when copied into enhancedResults.
     */
    public final HashMap enhancedLists = new HashMap<>();
    public final ScanAnalyticsListener eventListener = new ScanAnalyticsListener();

    /**
     * Writes a "wifi" flag that is true only when a Wi-Fi network exists and is connected; a null
     * NetworkInfo gives false. A JSON error is logged, and the bundle is left without the key.
     */
    public static void addWifiStatus(Context context, JSONObject bundle) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            bundle.put("wifi", ni != null && ni.isConnected());
        } catch (JSONException e) {
            LogUtil.logDebug("Error adding wifi boolean to analytics " + e.getMessage());
        }
    }

    public final void appendCodeResults(JSONObject dataResult, ArrayList dataArray) {
        for (Object data : dataArray) {
            // Each element must be EnhancedData, or the cast throws ClassCastException. A
            // description that matches none of the three code names falls through to grouping by
            // acronym.
            switch (((EnhancedData) data).description) {
                case "Pending Code":
                    for (String code : (List<String>) ((EnhancedData) data).codes) {
                        pendingCodes.put(code);
                    }
                    break;
                case "Confirmed Code":
                    for (String code : (List<String>) ((EnhancedData) data).codes) {
                        confirmedCodes.put(code);
                    }
                    break;
                case "Permanent Code":
                    for (String code : (List<String>) ((EnhancedData) data).codes) {
                        permanentCodes.put(code);
                    }
                    break;
                default:
                    // For an acronym already present, the old and new codes are copied into a
                    // fresh list, so neither the stored list nor the incoming one changes. For
                    // example, stored [a] plus incoming [b, c] gives [a, b, c].
                    if (enhancedLists.containsKey(((EnhancedData) data).acronym)) {
                        ArrayList tempList = new ArrayList();
                        List existing = (List) enhancedLists.get(((EnhancedData) data).acronym);
                        if (existing != null) {
                            tempList.addAll(existing);
                        }
                        tempList.addAll(((EnhancedData) data).codes);
                        enhancedLists.put(((EnhancedData) data).acronym, tempList);
                    } else {
                        // The first list for an acronym is stored by reference, not copied.
                        enhancedLists.put(((EnhancedData) data).acronym, ((EnhancedData) data).codes);
                    }
                    break;
            }
        }

        // Every acronym gathered so far is rewritten into enhancedResults on each call, replacing
        // that key's earlier array.
        for (Object key : enhancedLists.keySet()) {
            List ddList = (List) enhancedLists.get(key);
            JSONArray ddArray = new JSONArray();
            if (ddList != null) {
                for (String tc : (List<String>) ddList) {
                    ddArray.put(tc);
                }
            }

            try {
                enhancedResults.put((String) key, ddArray);
            } catch (JSONException e) {
                LogUtil.logError("Error appending enhanced results to json object." + e.getMessage());
            }
        }

        // The short keys con, pen, prm and ed hold the field objects themselves. A JSON error here
        // is logged and leaves the later keys unset.
        try {
            dataResult.put("con", this.confirmedCodes);
            dataResult.put("pen", this.pendingCodes);
            dataResult.put("prm", this.permanentCodes);
            dataResult.put("ed", this.enhancedResults);
        } catch (JSONException e) {
            LogUtil.logError("Error appending scan module results to json object." + e.getMessage());
        }
    }

    /**
     * Puts the scan type and, for a non-empty VIN, the year, make, model and engine from the VIN
     * lookup. It then merges both code lists and groups them through appendCodeResults.
     */
    public final void appendScanDetails(JSONObject bundle, ArrayList confirmedCodes, ArrayList pendingCodes, String type, String vin, Context context) {
        try {
            bundle.put("scanType", type);

            if (vin != null && !vin.isEmpty()) {
                HashMap vinDetails = VinVehicleInfo.lookupVehicleInfo(context, vin);

                // Only JSONException is caught, so a missing or non-numeric Model Year escapes
                // this method as a NumberFormatException.
                int year = Integer.parseInt((String) vinDetails.get("Model Year"));
                String make = (String) vinDetails.get("Make");
                String model = (String) vinDetails.get("Model");
                String engineType = (String) vinDetails.get("Engine Type");

                bundle.put("year", year);
                bundle.put("man", make);
                bundle.put("model", model);
                bundle.put("engine", engineType);
            }

            // The set drops equal entries and loses list order. For example, confirmed [x, y] with
            // pending [y] gives two entries, in any order.
            Set storeSet = new HashSet();
            storeSet.addAll(confirmedCodes);
            storeSet.addAll(pendingCodes);
            ArrayList codeStore = new ArrayList(storeSet);

            appendCodeResults(bundle, codeStore);
        } catch (JSONException e) {
            LogUtil.logError("Error appending scan data to json object." + e.getMessage());
        }
    }

    /**
     * Returns a new base event, or null if any put fails, so callers must handle null. cusID and
     * the boolean keys cve, cvy and cvm always get the same fixed values.
     */
    public static JSONObject createLogBundle(String type, Context context, String vin, String obd2, String firmware, String macAddress, boolean hasBluetooth) {
        JSONObject returnBundle = null;

        try {
            returnBundle = new JSONObject();

            LogUtil.logDebug("Creating log bundle...");
            LogUtil.logDebug("Type: ".concat(type));
            LogUtil.logDebug("VIN: " + vin);
            LogUtil.logDebug("Protocol: " + obd2);
            LogUtil.logDebug("Sensor Version: " + firmware);
            LogUtil.logDebug("MAC: " + macAddress);

            returnBundle.put("type", type);
            returnBundle.put("vin", vin);
            returnBundle.put("ble", hasBluetooth);
            returnBundle.put("obd2", obd2);
            returnBundle.put("sensorfw", firmware);
            returnBundle.put("cusID", "ACCUTRADE");

            // The region is the default locale's country code in lowercase, so US becomes us.
            returnBundle.put("region", Locale.getDefault().getCountry().toLowerCase());
            returnBundle.put("cve", true);
            returnBundle.put("cvy", false);
            returnBundle.put("cvm", false);
            returnBundle.put("mac", macAddress);

            // Locale.US and UTC make the timestamp independent of the device's locale and time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedDate = sdf.format(new Date());
            returnBundle.put("timestamp", formattedDate);

            addWifiStatus(context, returnBundle);
            LogUtil.logDebug("Base object created.");
        } catch (JSONException e) {
            returnBundle = null;
            LogUtil.logError("Error creating analytics object " + e.getMessage());
        }

        return returnBundle;
    }

    // Analytics are not sent from EU countries and the UK.
    private boolean isLocationAllowedByVendor() {
        List<String> disallowedCountries =
                new ArrayList<String>(Arrays.asList("AT","BE","BG","HR","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IT",
                        "LV","LT","LU","MT","NL","PL","PT","RO","SK","SI","ES","SE","GB"));
        // Lowercasing and then uppercasing leaves the country code in the uppercase form the list
        // uses.
        return !disallowedCountries.contains(Locale.getDefault().getCountry().toLowerCase().toUpperCase());
    }

    /**
     * Drops null events and events from listed countries. It then hands the serialized JSON and
     * its type to an AnalyticsSendTask on AsyncTask's default background executor and returns
     * without waiting.
     */
    public final void logAnalytics(final Context context, final JSONObject eventData) {
        if (eventData == null) {
            LogUtil.logDebug("Cannot log empty analytics.");
            return;

        } else if (!this.isLocationAllowedByVendor()) {
            LogUtil.logDebug("Cannot log from non-loggable country (likely EU).");
            return;
        }

        LogUtil.logDebug(eventData.toString());

        String eventType = null;

        try {
            // A missing type is only printed; eventType stays null and the event is still sent.
            eventType = eventData.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask.execute(new AnalyticsSendTask(this, context, eventData.toString(), eventType));
    }

    /**
     * Builds a base bundle of type logScanStarted, adds the scan type and VIN vehicle data, and
     * logs it. Unlike appendScanDetails, it runs the VIN lookup even for an empty VIN. If
     * createLogBundle returns null, the first put throws NullPointerException, which the outer
     * catch logs, so nothing is sent.
     */
    public final void logScanStart(final String scanType, final Context context, final String vin, final String protocol, final String sensorVersion, final String macAddress, final boolean hasBluetooth) {
        String eventName = "logScanStarted";
        try {
            JSONObject bundle = createLogBundle(eventName, context, vin, protocol, sensorVersion, macAddress, hasBluetooth);

            try {
                bundle.put("scanType", scanType);

                HashMap vinDetails = VinVehicleInfo.lookupVehicleInfo(context, vin);
                int year = Integer.parseInt((String) vinDetails.get("Model Year"));
                String make = (String) vinDetails.get("Make");
                String model = (String) vinDetails.get("Model");
                String engineType = (String) vinDetails.get("Engine Type");

                bundle.put("year", year);
                bundle.put("man", make);
                bundle.put("model", model);
                bundle.put("engine", engineType);
            } catch (JSONException e) {
                LogUtil.logError("Error appending scan data to json object." + e.getMessage());
            }

            logAnalytics(context, bundle);
        } catch (Exception e) {
            LogUtil.logError(e.getMessage());
        }
    }
}
