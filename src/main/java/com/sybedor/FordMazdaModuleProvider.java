/*
 * Builds the list of modules to scan for each protocol type in parsedTables by having the shared
 * parser load that bus's modules. On CAN, when the vehicle info's rounded value is at least 4.07,
 * it reads the CAN modules first. It then sends an adapter command to reach a second bus chosen
 * from the VIN and make, tags that bus's modules, and sends the protocol command to return to CAN.
 * The VIN mappings are loaded from a JSON asset once and kept in static fields of
 * MsCanVinMappings. initialize chooses the asset files and protocol types from defaultType.
 */
package com.sybedor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Module list provider for Ford/Mazda vehicles (Based on {@link AssetXmlLoader})
 */
public final class FordMazdaModuleProvider extends AssetXmlLoader {

    /**
     * make starts as FORD. The MS-CAN branch also runs whenever make equals MAZDA.
     */
    public FordMazdaModuleProvider() {
        make = Manufacturer.FORD;
    }

    @Override
    public final ArrayList readEntries(boolean isAutoscan) {
        // entries is replaced on every call, so modules from an earlier scan are not carried over.
        this.entries = new ArrayList<EnhancedData>();
        // For each parsed asset type, load the module list
        for (ObdProtocolType protocolType : (Set<ObdProtocolType>) parsedTables.keySet()) {
            if (protocolType.equals(ObdProtocolType.CAN)) {

                // If 4.07 or later, also scan the MS-CAN or HS-CAN modules
                if (((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07) {
                    ArrayList<EnhancedData> hsModules = null;

                    // When this flag is true, the second bus scanned is MS-CAN; otherwise it is
                    // HS-CAN.
                    boolean hsCanSwitchSkipped = false;
                    // Read default types
                    parser.modulesByBus = parsedTables;
                    // The CAN modules are read before any bus switch, and the second bus's modules
                    // are appended to this same list.
                    ArrayList<EnhancedData> canModules = parser.loadModulesOnBus(isAutoscan, protocolType);
                    // Change setting, read modules, apply descriptive acronym, set extraData and revert
                    String vin = ((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getVin();
                    // Without a 17-character VIN other than "Unknown", no mapping is checked. The
                    // HS-CAN path runs unless make is MAZDA.
                    if (vin != null && vin.length() == 17 && !vin.equals("Unknown")) {
                        // The VIN mapping file is parsed once and kept in the static
                        // MsCanVinMappings for later calls.
                        if (MsCanVinMappings.modelIdsByYear == null) {
                            // Only modelIdsByYear is tested for null, and msCanYears is set in the
                            // same block, so both are ready after the first load.
                            MsCanVinMappings.modelIdsByYear = new HashMap<String, ArrayList<String>>();
                            // Load the VIN mappings used to pick the MS-CAN scan
                            MsCanVinMappings.msCanYears = Arrays.asList("3", "4", "5", "6", "7", "8", "9");
                            String idJS = ObdUtils.readAssetFile(VehicleScanner.context,
                                    "ms_vin_mappings.json");
                            // Reconstitute the Type information
                            Type stringHashMapRegValue = new VinMappingsType().getType();
                            Gson gson = new Gson();
                            MsCanVinMappings.modelIdsByYear = gson.fromJson(idJS, stringHashMapRegValue);
                        }
                        // Uses the VIN characters at indexes 4–6 and at index 9. For
                        // "1ABCD2EF3G4567890", mId is "D2E" and fy is "G".
                        String mId = vin.substring(4, 7);
                        String fy = vin.substring(9, 10);
                        // Vehicles matching the VIN mappings are scanned on MS-CAN
                        if (MsCanVinMappings.msCanYears.contains(fy)) {
                            // A year character from "3" to "9" picks MS-CAN for every model,
                            // without consulting the per-year model lists.
                            hsCanSwitchSkipped = true;
                        } else {
                            // For other years, MS-CAN is chosen only when that year's list holds
                            // the model id. A year missing from the map falls back to HS-CAN.
                            if (MsCanVinMappings.modelIdsByYear.get(fy) != null) {
                                if (((ArrayList) MsCanVinMappings.modelIdsByYear.get(fy)).contains(mId)) {
                                    LogUtil.logInfo("FOUND MATCH");
                                    hsCanSwitchSkipped = true;
                                }
                            }
                        }
                    }
                    if (hsCanSwitchSkipped || make.equals(Manufacturer.MAZDA)) {
                        LogUtil.logInfo("-- PERFORMING MSCAN --");
                        // Set mscan monitoring filters.
                        ObdAdapter conn = (ObdAdapter) VehicleScanner.connection;
                        // The adapter's reply to "LMSP=" is not checked before the modules are
                        // loaded.
                        conn.isOkResponse("LMSP=");
                        // The same tables are handed to the parser again before each load, as at
                        // every other load call.
                        parser.modulesByBus = parsedTables;
                        hsModules = parser.loadModulesOnBus(isAutoscan, protocolType);
                        for (EnhancedData dt : hsModules) {
                            // "*MS" is appended to the acronym, and extraData is replaced by a new
                            // map. Any extraData the module had before is dropped.
                            dt.acronym += "*MS";
                            dt.extraData = new HashMap<String, String>();
                            dt.extraData.put("*MS", "1");
                            canModules.add(dt);
                        }
                    } else {
                        LogUtil.logInfo("-- PERFORMING HSCAN --");
                        ObdAdapter conn = (ObdAdapter) VehicleScanner.connection;
                        // The HS-CAN path sends "LMSM3B" instead, tags acronyms with "*HS" and
                        // marks extraData with "ON_HS_CAN".
                        conn.isOkResponse("LMSM3B");
                        parser.modulesByBus = parsedTables;
                        hsModules = parser.loadModulesOnBus(isAutoscan, protocolType);
                        for (EnhancedData dt : hsModules) {
                            dt.acronym += "*HS";
                            dt.extraData = new HashMap<String, String>();
                            dt.extraData.put("ON_HS_CAN", "1");
                            canModules.add(dt);
                        }
                    }

                    // Set back to CAN
                    LogUtil.logInfo("SWITCHING BACK TO CAN");
                    // The protocol command runs after either branch, so the adapter is back on CAN
                    // before the next protocol type is loaded.
                    String cmd = AdapterCommands.getProtocolCommand();
                    ObdAdapter conn = (ObdAdapter) VehicleScanner.connection;
                    conn.isOkResponse(cmd);
                    entries.addAll(canModules);
                } else {
                    // Below 4.07, only the CAN modules are read and no second bus is tried.
                    parser.modulesByBus = parsedTables;
                    entries.addAll(parser.loadModulesOnBus(isAutoscan, protocolType));
                }
            } else {
                parser.modulesByBus = parsedTables;
                entries.addAll(parser.loadModulesOnBus(isAutoscan, protocolType));
            }
        }
        return this.entries;
    }

    /**
     * Initialize the resource files of Ford modules
     */
    @Override
    public final void initialize() {
        // The two arrays pair up by index: type i is loaded from file i. A CAN default loads both
        // the CAN and KLINE lists; any other default loads only KLINE.
        if (defaultType == ObdProtocolType.CAN) {
            assetTypes = new ObdProtocolType[]{ObdProtocolType.CAN, ObdProtocolType.KLINE};
            assetFiles = new String[]{"Ford_CAN.xml", "Ford_KLINE.xml"};
        } else {
            assetTypes = new ObdProtocolType[]{ObdProtocolType.KLINE};
            assetFiles = new String[]{"Ford_KLINE.xml"};
        }
    }
}
