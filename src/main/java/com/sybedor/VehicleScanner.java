/*
 * Runs a full vehicle trouble-code scan and hands the results to a listener. The constructor fills
 * the static connection, vehicle info and context that runScan and readEmissionsCodes read, so it
 * must run first. runScan picks the make from the VIN and reads emissions codes before the module
 * phase for protocol codes 6 to 9, or after it for other protocols. It loads per-make module lists
 * into a ModuleScanManager, scans them and restores adapter settings. It then rewrites every
 * result's descriptions and reports results and pendingCodes. readEmissionsCodes polls three code
 * modes and merges repeats, using parseLines to split adapter replies.
 */
package com.sybedor;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Scan state lives in static fields, so one scan's data exists at a time, and a newer instance
 * replaces connection, vehicleInfo, context and instance for all callers.
 */
public final class VehicleScanner {
    public static Context context;
    public static DeviceConnection connection;
    public static DtcDescriptions definitions;
    public static ScanResultListener listener;
    public static VehicleScanner instance;
    /**
     * Replaced with a new list at the start of each runScan; holds EnhancedData entries, engine
     * entries first, then module results.
     */
    public static ArrayList results;
    /**
     * Filled only from the manager's skippedModules and handed to the listener beside results.
     */
    public static ArrayList pendingCodes;
    public static Manufacturer manufacturer;
    public static ConnectionStateMarker vehicleInfo;
    public static Boolean cancelled = false;
    public ModuleScanManager manager;
    /**
     * 1 reads only emissions codes, 3 runs only the module phase, and any other value runs both.
     */
    public int scanMode = 1;
    public boolean awaitingUserConfirmation = false;
    public boolean verbose = false;

    /**
     * Later code casts connection back to ObdAdapter and vehicleInfo to VehicleInfoAdapter, so
     * these statics must keep those types or runScan throws ClassCastException.
     */
    public VehicleScanner(ObdAdapter connection, VehicleInfoAdapter vehicleInfo,Context context) {
        VehicleScanner.connection = connection;
        VehicleScanner.vehicleInfo = vehicleInfo;
        VehicleScanner.context = context;
        instance = this;
        ReporterHolder.init();
    }

    public final void runScan() {
        // Determine the vehicle make from the VIN.
        if (!((VehicleInfoAdapter) vehicleInfo).getVin().equalsIgnoreCase("Unknown") && (!VinDecoder.isValidVin(((VehicleInfoAdapter) vehicleInfo).getVin()))) {
            manufacturer = Manufacturer.UNKNOWN;
            LogUtil.logDebug("INVALID VIN");
        } else {
            BrandXmlParser brandParser = new BrandXmlParser(context);
            String vin = ((VehicleInfoAdapter) vehicleInfo).getVin();
            // Only 17-character VINs are looked up in the rebrand list; otherwise the parser is
            // left as built, and when it reports no match the make comes from the adapter's last
            // response.
            if (vin.length() == 17) {
                // Lookup key skips the check digit (position 9).
                brandParser.vin = vin.substring(0, 8) + vin.substring(9, 11);
                try {
                    // The asset is decrypted in memory before parsing; a parse or I/O error is
                    // only printed, and the scan goes on with whatever brand and found the parser
                    // holds.
                    ByteArrayInputStream stream = AssetDecryptor.readDecryptedAsset(context.getAssets().open("Rebranded-VINs.xml"));
                    brandParser.parser = XmlPullParserFactory.newInstance().newPullParser();
                    brandParser.parser.setInput(stream, null);
                    if (brandParser.parser != null) {
                        brandParser.parseBrand();
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }
            manufacturer = brandParser.brand;
            if (brandParser.found) {
                LogUtil.logDebug("FOUND REBRAND");
            } else {
                manufacturer = VinDecoder.getMake(((VehicleInfoAdapter) vehicleInfo).source.adapter.lastResponse);
            }
            LogUtil.logDebug("Scan Manufacturer is " + manufacturer.toString());
        }

        LogUtil.logDebug("Core: apiScan 1.14.161.2 : Scan: " + ScanModeNames.getName(scanMode) + " : MAN: " + manufacturer.toString() + "(" + VinDecoder.getMake(((VehicleInfoAdapter) vehicleInfo).source.adapter.lastResponse).toString() + ") : FW: " + ((VehicleInfoAdapter) vehicleInfo).getRoundedValue());

        cancelled = false;
        // This local shadows the field for the rest of the scan, so changing scanMode on the
        // instance mid-scan has no effect here.
        int scanMode = this.scanMode;
        results = new ArrayList();
        pendingCodes = new ArrayList();
        ArrayList skipped = new ArrayList();

        LogUtil.logDebug("--  STARTING SCAN --");

        if (listener != null) {
            cancelled.booleanValue();
        }

        if (scanMode != 3) {
            //engine codes for Mode $03
            LogUtil.logDebug("Scanning CEL");

            ArrayList engineDescription = new ArrayList();
            if (listener != null && ((ObdAdapter) connection).bluetooth.progressEnabled) {
                ((ScanResultReporter) listener).controller.progressHandler.progressListener.onProgressUpdate(0.0F);
            }
            int protocol = ((ObdAdapter) connection).protocolCode;
            // Protocol codes 6 to 9 read engine codes before the module phase; every other
            // protocol reads them after it, in the second emissions block.
            if (protocol == 8 || protocol == 6 || protocol == 9 || protocol == 7) {

                // When the rounded value logged as FW is above 4.13, all four codes use
                // scanPendingCodes. Below that, codes 7 and 9 use readEmissionsCodes and codes 6
                // and 8 use scanCodes. A ResponseFormatException is logged and leaves no engine
                // entry.
                if (((VehicleInfoAdapter) vehicleInfo).getRoundedValue() > 4.13) {
                    try {
                        engineDescription.add(new TroubleCodeScanner(connection).scanPendingCodes());
                    } catch (ResponseFormatException e) {
                        LogUtil.logException("Scan failed: " + e, null);
                    }
                } else {
                    if (((ObdAdapter) connection).protocolCode != 8 && ((ObdAdapter) connection).protocolCode != 6) {
                        engineDescription.addAll(readEmissionsCodes());
                    } else {
                        engineDescription.add(new TroubleCodeScanner(connection).scanCodes());
                    }
                }
            }
            if (listener != null && ((ObdAdapter) connection).bluetooth.progressEnabled) {
                // In mode 1 no module phase follows, so the bar ends at 100; otherwise it is reset
                // to 0 for the module phase.
                if (scanMode == 1) {
                    ((ScanResultReporter) listener).controller.progressHandler.progressListener.onProgressUpdate(100.0F);
                } else {
                    ((ScanResultReporter) listener).controller.progressHandler.progressListener.onProgressUpdate(0.0F);
                }
            }

            // Each entry is inserted at index 0, so engine entries come before any module results
            // and, if there are several, in reverse order.
            for (EnhancedData engineCode : (ArrayList<EnhancedData>) engineDescription) {
                results.add(0, engineCode);
            }
        }

        if (scanMode != 1) {

            //MODULE SCAN -----------------------------------------------------------------------------------------
            LogUtil.logDebug("Loading Modules...");
            ArrayList moduleResults = new ArrayList();
            // The manager survives between runs; its make, listener, connection and protocol
            // fields are reassigned below each time, but anything else it holds carries over.
            if (manager == null) {
                LogUtil.logDebug("Creating manager instance (current man is : " + manufacturer.toString() + ")");
                manager = new ModuleScanManager();
            } else {
                LogUtil.logDebug("Manager already exists.");
            }
            LogUtil.logDebug("SETTING MAN");
            manager.vehicleMake = manufacturer;
            LogUtil.logDebug("SETTING LISTENER");
            manager.progressListener = listener;
            LogUtil.logDebug("SETTING VEHICLE");
            manager.connection = connection;
            LogUtil.logDebug("Setting manager protocols from vehicle");
            manager.currentProtocol = ((ObdAdapter) manager.connection).protocolCode;
            // canBusType starts equal to currentProtocol; the restore step later sends a protocol
            // command only if the module scan leaves them different and canBusType is not 0.
            manager.canBusType = manager.currentProtocol;
            LogUtil.logDebug("Attempting to Initialize Manager");

            // Subaru, Ford and Mazda provide their own module lists.
            ObdProtocolType busType = ((ObdAdapter) manager.connection).getProtocol();
            AssetXmlLoader provider;
            // Subaru, Ford and Mazda get a provider whose parser points back at the manager; every
            // other make leaves moduleSet null and uses the asset file lists below.
            if (manager.vehicleMake == Manufacturer.SUBARU) {
                provider = new SubaruProtocol();
            } else if (manager.vehicleMake != Manufacturer.FORD && manager.vehicleMake != Manufacturer.MAZDA) {
                provider = null;
            } else {
                provider = new FordMazdaModuleProvider();
            }
            if (provider != null) {
                provider.version = manager.currentProtocol;
                provider.defaultType = busType;
            }
            manager.moduleSet = provider;
            if (provider != null) {
                provider.parser = manager;
            }
            LogUtil.logInfo("Getting Module List");
            if (manager.moduleSet != null) {
                // load() runs only while parsedTables is empty, and modulesByBus then refers to
                // that same map, not a copy, so changes through either name show in both.
                if (manager.moduleSet.parsedTables.size() == 0) {
                    manager.moduleSet.load();
                }
                manager.modulesByBus = manager.moduleSet.parsedTables;
            } else {
                // Makes without a provider choose asset lists by the session bus: CAN or anything
                // else. Makes not listed get no files, and manager.modulesByBus stays an empty map.
                ObdProtocolType sessionBus = ((ObdAdapter) LogUtil.getActiveSession()).getProtocol();
                LogUtil.logDebug("Attempting to load module list");
                manager.modulesByBus = new LinkedHashMap<>();
                ModuleConfig moduleFiles;
                // The bus is read from the active session, not from manager.connection. On CAN,
                // the GM, Mercedes and Mitsubishi lists depend on the rounded FW value and
                // Chrysler's on the session protocol code.
                if (sessionBus == ObdProtocolType.CAN) {
                    if (manager.vehicleMake == Manufacturer.CHRYSLER) {
                        moduleFiles = new ChryslerProtocolSet(((ObdAdapter) LogUtil.getActiveSession()).protocolCode);
                    } else if (manager.vehicleMake == Manufacturer.GM) {
                        moduleFiles = new GmModuleList(((VehicleInfoAdapter) vehicleInfo).getRoundedValue());
                    } else if (manager.vehicleMake == Manufacturer.TOYOTA) {
                        moduleFiles = new ToyotaCanModules();
                    } else if (manager.vehicleMake == Manufacturer.BMW) {
                        moduleFiles = new BmwCanModules();
                    } else if (manager.vehicleMake == Manufacturer.NISSAN) {
                        moduleFiles = new NissanCanModules();
                    } else if (manager.vehicleMake == Manufacturer.VOLKSWAGEN) {
                        moduleFiles = new VwCanModules();
                    } else if (manager.vehicleMake == Manufacturer.HONDA) {
                        moduleFiles = new HondaCanModules();
                    } else if (manager.vehicleMake == Manufacturer.HYUNDAI) {
                        moduleFiles = new HyundaiProtocolConfig();
                    } else if (manager.vehicleMake == Manufacturer.MERCEDES) {
                        moduleFiles = new MercedesCanProtocolConfig(((VehicleInfoAdapter) vehicleInfo).getRoundedValue());
                    } else if (manager.vehicleMake == Manufacturer.MITSUBISHI) {
                        moduleFiles = new MitsubishiProtocolConfig(((VehicleInfoAdapter) vehicleInfo).getRoundedValue());
                    } else {
                        moduleFiles = null;
                    }
                } else {
                    if (manager.vehicleMake == Manufacturer.CHRYSLER) {
                        moduleFiles = new ChryslerLegacyModules();
                    } else if (manager.vehicleMake == Manufacturer.GM) {
                        moduleFiles = new GmModuleFallback();
                    } else if (manager.vehicleMake == Manufacturer.TOYOTA) {
                        moduleFiles = new ToyotaKlineConfig();
                    } else if (manager.vehicleMake == Manufacturer.BMW) {
                        moduleFiles = new BmwModuleFallback();
                    } else if (manager.vehicleMake == Manufacturer.NISSAN) {
                        VinDecoder.getInstance(context);
                        // The Nissan non-CAN list is chosen by the model year taken from the VIN;
                        // getInstance(context) is called before getModelYear.
                        moduleFiles = new NissanLegacyModules(VinDecoder.getModelYear(((VehicleInfoAdapter) vehicleInfo).getVin()));
                    } else if (manager.vehicleMake == Manufacturer.VOLKSWAGEN) {
                        moduleFiles = new VwLegacyModules();
                    } else if (manager.vehicleMake == Manufacturer.HONDA) {
                        moduleFiles = new HondaProtocolConfig();
                    } else if (manager.vehicleMake == Manufacturer.HYUNDAI) {
                        moduleFiles = new HyundaiKlineProtocolConfig();
                    } else if (manager.vehicleMake == Manufacturer.MERCEDES) {
                        moduleFiles = new MercedesProtocolConfig(((VehicleInfoAdapter) vehicleInfo).getRoundedValue());
                    } else if (manager.vehicleMake == Manufacturer.MITSUBISHI) {
                        moduleFiles = new MitsubishiLegacyModules(((VehicleInfoAdapter) vehicleInfo).getRoundedValue());
                    } else {
                        moduleFiles = null;
                    }
                }
                if (moduleFiles != null) {
                    // files and protocols are parallel arrays walked by the same index. Each
                    // protocol becomes one key in modulesByBus, so a protocol listed twice keeps
                    // only its last list.
                    for (int index = 0; index < moduleFiles.protocols.length; index++) {
                        ArrayList moduleList;
                        try {
                            // BMW filters the XML by VIN characters 4 to 7 and VW by the value
                            // extractVagCode returns; both pass 0 where other makes pass the
                            // current protocol.
                            if (manager.vehicleMake == Manufacturer.BMW) {
                                moduleList = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(context.getAssets().open(moduleFiles.files[index])), moduleFiles.protocols[index],
                                        ((VehicleInfoAdapter) vehicleInfo).getVin().substring(3, 7), Manufacturer.BMW, 0).parseModules();
                            } else if (manager.vehicleMake == Manufacturer.VOLKSWAGEN) {
                                moduleList = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(context.getAssets().open(moduleFiles.files[index])), moduleFiles.protocols[index],
                                        ObdUtils.extractVagCode(((VehicleInfoAdapter) vehicleInfo).getVin()), manager.vehicleMake, 0).parseModules();
                            } else if (manager.vehicleMake == Manufacturer.MERCEDES) {
                                // Mercedes parses XML only for MBISO entries; its other buses take
                                // their list from ModuleScanManager.getVehicleModules.
                                if (moduleFiles.protocols[index] == ObdProtocolType.MBISO) {
                                    moduleList = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(context.getAssets().open(moduleFiles.files[index])), moduleFiles.protocols[index],
                                            null, manager.vehicleMake, manager.currentProtocol).parseModules();
                                } else {
                                    moduleList = ModuleScanManager.getVehicleModules(moduleFiles.protocols[index]);
                                }
                            } else if (manager.vehicleMake == Manufacturer.CHRYSLER && !moduleFiles.protocols[0].equals(ObdProtocolType.VPW)) {
                                if (moduleFiles.protocols.length == 1 || moduleFiles.protocols[index].equals(ObdProtocolType.CAN)) {
                                    moduleList = manager.loadModulesFromFiles(moduleFiles);
                                } else {
                                    moduleList = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(context.getAssets().open("Chrysler_VPW.xml")), ObdProtocolType.VPW,
                                            null, manager.vehicleMake, manager.currentProtocol).parseModules();
                                }
                            } else {
                                moduleList = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(context.getAssets().open(moduleFiles.files[index])), moduleFiles.protocols[index],
                                        null, manager.vehicleMake, manager.currentProtocol).parseModules();
                            }
                        } catch (Exception e) {
                            moduleList = new ArrayList();
                            LogUtil.logException(String.format(Locale.US, "Error I/O: asset: %s", moduleFiles.files[index]), e);
                            LogUtil.logException(e.getMessage(), null);
                        }
                        LogUtil.logDebug("Appending busses and files to list");
                        manager.modulesByBus.put(moduleFiles.protocols[index], (EnhancedData[]) moduleList.toArray(new EnhancedData[moduleList.size()]));
                    }
                }
            }

            // Values 0 and 1 scan with true and values 2 and 3 with false. Any other value runs no
            // module scan, so moduleResults stays empty.
            switch (ByteSequenceUtils.decrement(scanMode)) {
                case 0:
                case 1:
                    moduleResults.addAll(manager.scanModules(true));
                    break;
                case 2:
                case 3:
                    moduleResults.addAll(manager.scanModules(false));
                    break;
            }
            if (moduleResults.isEmpty()) {
                LogUtil.logDebug("NO ENHANCED CODES FOUND");
            } else {
                for (int m = 0; m < moduleResults.size(); m++) {
                    LogUtil.logDebug("Found codes on: " + ((EnhancedData) moduleResults.get(m)).description);
                    for (int n = 0; n < ((EnhancedData) moduleResults.get(m)).codes.size(); n++) {
                        LogUtil.logDebug("CODE: " + ((EnhancedData) moduleResults.get(m)).codes.get(n));
                    }
                }
            }

            // Module results go after the engine entries already at the front of results.
            if (!moduleResults.isEmpty()) {
                results.addAll(moduleResults);
            }

            // Leave scan mode: restore the original protocol and headers.
            LogUtil.logInfo("Exiting Scan mode");
            // Example: a manager ending with canBusType 6 and currentProtocol 8 sends "ATSP6", or
            // "LMSP6" when useAtPrefix is false.
            if (manager.canBusType != manager.currentProtocol && manager.canBusType != 0) {
                LogUtil.logInfo("Setting protocol to: " + manager.canBusType);
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse((AdapterCommands.useAtPrefix ? "ATSP" : "LMSP") + manager.canBusType);
            }
            // When the manager set this flag during the scan, buses 7 and 9 get the eight-digit
            // monitor value and all other buses the three-digit one.
            if (manager.canFixApplied) {
                if (manager.canBusType != 9 && manager.canBusType != 7) {
                    ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getMonitorCommand().concat("7F8"));
                } else {
                    ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getMonitorCommand().concat("FFFFFF00"));
                }
            }
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.useAtPrefix ? "ATD" : "LMD");
            ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(false);
            String speedResponse1 = ((ObdAdapter) LogUtil.getActiveSession()).sendCommand("010D").response;
            String speedResponse2 = ((ObdAdapter) LogUtil.getActiveSession()).sendCommand("010D").response;
            String speedResponse3 = ((ObdAdapter) LogUtil.getActiveSession()).sendCommand("010D").response;
            ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(true);
            LogUtil.logInfo("original bus: " + manager.canBusType);
            if (manager.extendedCanActive) {
                manager.extendedCanActive = false;
            }
            // K-line buses need a fresh initialization.
            if (manager.canBusType == 3 || manager.canBusType == 5 || manager.canBusType == 4) {
                boolean reinitialized = false;
                // Up to 10 slow-init attempts, sleeping one second after each failure, so a bus
                // that never answers costs about 10 seconds of sleep plus command time; failure is
                // only logged and the scan carries on.
                for (int attempt = 0; attempt < 10; attempt++) {
                    if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getSlowInitCommand())) {
                        LogUtil.logInfo("KLine bus reinitialized successfully");
                        reinitialized = true;
                        break;
                    }
                    LogUtil.logInfo("Kline sleeping 1000ms");
                    ObdUtils.sleepMillis(1000);
                }
                if (!reinitialized) {
                    LogUtil.logInfo("did not successfully reinitialize");
                }
            }
            // Only the flag for the make scanned here is set; both flags are static, so they are
            // seen by every later reader in the process.
            if (manager.vehicleMake == Manufacturer.BMW) {
                BmwKbusDtcReader.firstRun = true;
            }
            if (manager.vehicleMake == Manufacturer.VOLKSWAGEN) {
                VagSession.resetPending = true;
            }
            LogUtil.logInfo("Clearing buffer");
            // An empty command is sent to drain what is left in the adapter buffer before the late
            // emissions read.
            String cleared = ((ObdAdapter) LogUtil.getActiveSession()).sendCommand("").response;
        }
        int protocolCode = ((ObdAdapter) connection).protocolCode;
        // Protocols other than 6 to 9 read emissions codes here, after the adapter has been
        // returned to its original protocol and headers.
        if (protocolCode != 8 && protocolCode != 6 && protocolCode != 9 && protocolCode != 7) {

            if (scanMode != 3) {
                //engine codes for Mode $03
                LogUtil.logDebug("Scanning CEL");

                ArrayList engineDescription = readEmissionsCodes();
                if (listener != null && ((ObdAdapter) connection).bluetooth.progressEnabled) {
                    ((ScanResultReporter) listener).controller.progressHandler.progressListener.onProgressUpdate(100.0F);
                }

                for (EnhancedData engineCode : (ArrayList<EnhancedData>) engineDescription) {
                    results.add(0, engineCode);
                }
            }
        }
        // Modules the manager skipped in this run's module phase are reported to the listener
        // separately as pendingCodes.
        if (scanMode != 1 && manager != null && manager.skippedModules != null) {
            // Checking scanMode != 1 keeps skipped modules from an earlier run's manager out when
            // this run had no module phase.
            pendingCodes.addAll(manager.skippedModules);
        }

        LogUtil.logDebug("-- ENDING SCAN OBTAINING DEFINITIONS --");
        // DtcDescriptions.instance is created lazily here and in two other places, so every lookup
        // shares one object.
        if (DtcDescriptions.instance == null) {
            DtcDescriptions.instance = new DtcDescriptions();
        }
        DtcDescriptions reporter = DtcDescriptions.instance;
        String man = manufacturer.toString();
        // This string check means an UNKNOWN make from the VIN path still gets definitions for the
        // make decoded from the adapter's last response.
        if (man.equals("UNKNOWN")) {
            man = VinDecoder.getMake(((VehicleInfoAdapter) vehicleInfo).source.adapter.lastResponse).toString();
        }

        LogUtil.logDebug("Definition Man Set To: " + man);
        // Each result's descriptions list is rebuilt with exactly one entry per code at the same
        // index, then replaces the old list.
        for (ParcelableSource entry : (ArrayList<ParcelableSource>) results) {
            EnhancedData store = (EnhancedData) entry;

            ArrayList newList = new ArrayList();

            for (int i = 0; i < store.codes.size(); i++) {
                String element = store.codes.get(i);
                String genericDescription = ObdUtils.getDtcDescription(element);
                String localDescription = genericDescription;
                String requestID = store.requestId;
                if (requestID == null)
                    requestID = "";
                List descriptions = store.descriptions;
                // A module-supplied description at the same index wins, unless it is empty, in
                // which case the generic text is used.
                if (descriptions != null && descriptions.size() > i) {
                    localDescription = store.descriptions.get(i);
                }
                if (localDescription.isEmpty()) {
                    localDescription = genericDescription;
                }
                // Only descriptions still equal to the generic text, outside the Generic Address
                // Module, get a make-specific lookup.
                if (localDescription.equals(genericDescription) && !store.description.equals("Generic Address Module")) {
                    // This make check uses the connection's last response, not the manufacturer
                    // field, so it can differ from the scan make. In this Chrysler case only
                    // two-character codes with standardId 1 are looked up in MK25e; others keep
                    // the generic text.
                    if (VinDecoder.getMake(((ObdAdapter) connection).lastResponse).equals(Manufacturer.CHRYSLER) && requestID.equals("28") && !store.extraData.containsKey("bus29bit")) {

                        LogUtil.logDebug("MK25: Looking up description");
                        if (element.length() == 2 && store.standardId == 1) {
                            if (DtcDescriptions.instance == null) {
                                DtcDescriptions.instance = new DtcDescriptions();
                            }
                            localDescription = DtcDescriptions.instance.lookupDescription(element, "MK25e");
                        }
                    } else {

                        // BMW and VAG entries look up by their own acronym; all other entries look
                        // up by man.
                        if (store.acronym != null && store.acronym.contains("BMW")) {
                            if (localDescription.equalsIgnoreCase(genericDescription)) {
                                localDescription = reporter.lookupDescription(element, store.acronym);
                            }
                        } else {
                            if (store.acronym != null && store.acronym.startsWith("VAG")) {
                                localDescription = reporter.lookupDescription(element, store.acronym);
                            } else {
                                if (localDescription.length() == 0) {
                                    LogUtil.logDebug("Code: " + element);
                                    localDescription = reporter.lookupDescription(element, man);
                                } else {
                                    // A trailing slash is dropped, then codes longer than four
                                    // characters are looked up by make: "P0300" (5 characters) is
                                    // looked up, while a four-character code keeps the trimmed
                                    // generic text.
                                    if (localDescription.endsWith("/")) {
                                        localDescription = localDescription.substring(0, localDescription.length() - 1);
                                    }
                                    if (element.length() > 4) {
                                        localDescription = reporter.lookupDescription(element, man);
                                    }
                                }
                            }
                        }
                    }
                }
                newList.add(localDescription);
            }
            store.descriptions = newList;
        }
        // The static header and multi-response flags and the manager's flag are cleared, so the
        // next scan starts without them.
        if (manager != null) {
            ModuleScanManager.headersEnabled = false;
            ModuleScanManager.multiResponseEnabled = false;
            manager.canFixApplied = false;
        }
        // The listener must be a ScanResultReporter; it receives the static lists themselves, not
        // copies.
        if (listener != null) {
            ((ScanResultReporter) listener).onScanGenericCompleted(results, pendingCodes);
        }
    }

    /**
     * Reads stored emissions codes for three modes into one Emissions entry. The decremented mode
     * value picks the label and the command: 1 gives Confirmed with TC, 0 gives Pending with TCP,
     * and anything else gives Permanent with TCA. A code seen in several modes appears once, with
     * its labels joined in mode order, e.g. "Confirmed/Permanent". It uses the static connection,
     * so the constructor must have run.
     */
    public static ArrayList readEmissionsCodes() {
        int[] listOfModes = {0x02, 0x01, 0x03};
        ArrayList dtcCodesList = new ArrayList();

        ArrayList file = new ArrayList();
        ArrayList describe = new ArrayList();
        ArrayList currentDescription = new ArrayList();

        EnhancedData newCodes = new EnhancedData();
        newCodes.acronym = "OBD2";
        newCodes.module = "ENGINE";
        newCodes.description = "Emissions";
        newCodes.protocol = ObdProtocolType.UNKNOWN;
        newCodes.codes = new ArrayList();
        newCodes.statuses = new ArrayList();
        newCodes.descriptions = new ArrayList();
        newCodes.modeIndex = 1;
        newCodes.extraData = new HashMap();

        for (int k = 0; k < listOfModes.length; k++) {
            String modus = "";
            switch (ByteSequenceUtils.decrement(listOfModes[k])) {
                case 1:
                    modus = "Confirmed";
                    break;
                case 0:
                    modus = "Pending";
                    break;
                default:
                    modus = "Permanent";
                    break;
            }
            String mode;
            switch (ByteSequenceUtils.decrement(listOfModes[k])) {
                case 1:
                    mode = AdapterCommands.useAtPrefix ? "ATTC" : "LMTC";
                    break;
                case 0:
                    mode = AdapterCommands.useAtPrefix ? "ATTCP" : "LMTCP";
                    break;
                default:
                    mode = AdapterCommands.useAtPrefix ? "ATTCA" : "LMTCA";
                    break;
            }

            // Keeps the parsed lines of each reply that was not NO DATA, in arrival order.
            ArrayList<ArrayList> collective = new ArrayList<>();
            ArrayList<String> par1 = new ArrayList();
            boolean matched = false;
            readings:
            for (int l = 0; l < 3; l++) {
                String newResponse = ((ObdAdapter) connection).sendCommand(mode).response;
                if (!ObdUtils.containsNoData(newResponse)) {
                    collective.add(parseLines(newResponse));
                    if (l > 0) {// from the second reading on
                        for (int spot = 1; spot < collective.size(); spot++) {
                            if (collective.get(spot).equals(collective.get(spot - 1))) {
                                //When two consecutive readings match, keep that reading and stop polling.
                                par1.addAll(collective.get(spot));
                                matched = true;
                                break readings;
                            }
                        }
                    }

                }
            }
            // With no matching pair the first stored reading is used; if every read was NO DATA,
            // nothing is added for this mode.
            if (!matched && !collective.isEmpty()) {
                par1.addAll(collective.get(0));
            }
            for (String code : par1) {
                // The first sighting adds the code, its label and a description from the shared
                // definitions, keeping the three lists index-aligned; later sightings only extend
                // the label.
                if (!dtcCodesList.contains(code)) {
                    dtcCodesList.add(code);
                    file.add(modus);
                    describe.add(((DtcDescriptions) getDefinitions()).describeCurrentVehicle(code));
                } else {
                    int spotInList = dtcCodesList.indexOf(code);
                    String thisReferenceKey = (String) file.get(spotInList);
                    if (!thisReferenceKey.isEmpty() && !modus.isEmpty()) {
                        thisReferenceKey = thisReferenceKey + "/";
                    }
                    thisReferenceKey = thisReferenceKey + modus;
                    file.set(spotInList, thisReferenceKey);
                }
            }
        }
        newCodes.codes = dtcCodesList;
        newCodes.statuses = file;
        newCodes.descriptions = describe;
        newCodes.module = "ENGINE";
        newCodes.source = "ENGINE";
        // modeIndex becomes listOfModes[2], which is 3, once any code is found; with none it stays
        // 1.
        if (!dtcCodesList.isEmpty()) {
            newCodes.modeIndex = listOfModes[2];
        }
        // The list always holds this one entry, even with no codes, so runScan always reports an
        // Emissions result when it calls this.
        currentDescription.add(0, newCodes);
        return currentDescription;
    }

    public static ConnectionEventMarker getDefinitions() {
        // Links to the shared DtcDescriptions the first time only; if DtcDescriptions.instance is
        // replaced later, this keeps the old object.
        if (definitions == null) {
            if (DtcDescriptions.instance == null) {
                DtcDescriptions.instance = new DtcDescriptions();
            }
            definitions = DtcDescriptions.instance;
        }
        return definitions;
    }

    /**
     * Checks if a line from the adapter should be ignored.
     *
     * @param line line to check
     * @return true if the line should be ignored and false otherwise
     */
    public static boolean isIgnorableLine(String line) {
        // The OK test ignores case and matches anywhere in the line, so any line containing those
        // two letters is dropped. Lines with a prompt, blank lines and lines ObdUtils treats as
        // errors are dropped too.
        return line.toUpperCase(Locale.US).contains("OK") ||//
                ObdUtils.isErrorResponse(line) ||//
                line.contains(">") || line.trim().isEmpty();
    }

    /**
     * Processes lines received from the OBD2 device and returns the processed lines.
     *
     * @param input input lines
     * @return a list of the lines
     */
    public static ArrayList<String> parseLines(String input) {
        // Only text before the first CR-prompt pair is kept, then split on CR. Example:
        // "P0300\rP0420\r\r>" gives ["P0300", "P0420"], since split drops trailing empty strings.
        String firstLine = input.trim().split("\r>")[0];
        ArrayList<String> lines = new ArrayList(Arrays.asList(firstLine.split("\r")));
        lines.removeIf(VehicleScanner::isIgnorableLine);
        return lines;

    }

}
