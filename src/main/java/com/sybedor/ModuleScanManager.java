/*
 * Runs a trouble-code scan over a vehicle's control modules through an OBD adapter session, and
 * reports progress and results. scanModules picks a vendor-specific sequence of adapter commands
 * (protocol, pin and header switches) for each bus in modulesByBus, then calls loadModulesOnBus.
 * loadModulesOnBus asks createHandler for a reader per module, runs it, and keeps a new
 * EnhancedData for each module that returned codes. createHandler also sends one-time adapter
 * setup commands and calls switchProtocol when the module's bus differs from currentProtocol.
 * Static flags carry adapter state between these calls and across instances, and getVehicleModules
 * separately builds a Mercedes module list from the VIN and asset files.
 */
package com.sybedor;

import android.content.Context;

import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses LogUtil's logDebug, logInfo, logError and getActiveSession throughout. Every adapter
 * command goes through the ObdAdapter returned by getActiveSession, while the disconnect check in
 * loadModulesOnBus uses the connection field instead.
 */
public final class ModuleScanManager extends LogUtil {
   /**
    * Selects the vendor branches in createHandler, scanModules and countTotalModules. The per-bus
    * path calls equals on it, so it must be set before scanModules runs.
    */
   public Manufacturer vehicleMake;
   /**
    * Set by the Chrysler CAN passes in scanModules before each load; createHandler calls ordinal()
    * on it for Chrysler modules, so it must be non-null by then.
    */
   public static CanBusVariant currentCanVariant;
   /**
    * Numeric protocol code in the form getProtocolCode returns. It is seeded from the adapter's
    * protocolCode at the start of scanModules and updated by switchProtocol and several vendor
    * branches.
    */
   public int currentProtocol;
   /**
    * The last handler loadModulesOnBus built, stored even when null; scanBus inspects its class to
    * decide on a second pass.
    */
   public DtcResponseParser currentHandler = null;
   /**
    * Progress denominator computed by countTotalModules; the Volkswagen second pass lowers it
    * while scanning.
    */
   public int totalModuleCount;
   /**
    * Maps each bus type to an EnhancedData array. scanModules and its vendor branches replace
    * entries while a scan runs, and loadModulesOnBus reads the array for the requested bus.
    */
   public HashMap modulesByBus;
   /**
    * Reset to 0 by scanModules and incremented once per module handed to createHandler.
    */
   public int scannedModuleCount;
   /**
    * Static, so shared by all instances. It is true once the echo-on command has been sent through
    * enableHeaders or the GM/Chrysler branches, and cleared by the constructor and the Nissan
    * CAN-on-K-line branch.
    */
   public static boolean headersEnabled;
   /**
    * Guards the one-time CAN monitor-mask setup in createHandler.
    */
   public boolean canFixApplied;
   /**
    * When non-null, scanModules hands reading over to its readEntries instead of the per-bus loop.
    */
   public AssetXmlLoader moduleSet;
   /**
    * CAN protocol code used by getProtocolCode: 7, 8 and 9 pass through, and any other value maps
    * CAN to 6.
    */
   public int canBusType;
   /**
    * Static stage number (1 to 3) that scanModules sets during GM CAN passes; createHandler reads
    * only the GM CAN modules whose HS tag matches it.
    */
   public static int gmScanStage;
   /**
    * True once the response-printing command has been sent; nothing in this class sets it back to
    * false.
    */
   public boolean printResponsesRequested = false;
   /**
    * Must be a ScanResultReporter, because loadModulesOnBus casts it to reach the progress
    * callback.
    */
   public ScanResultListener progressListener;
   /**
    * Static flag recording that getHeadersOnCommand has been sent, so the vendor branches send it
    * only once. The constructor, the Hyundai pin-12 step and the Nissan branch clear it after
    * sending headers-off or resetting.
    */
   public static boolean multiResponseEnabled;
   /**
    * Records that the interface-format command was sent; Hyundai, Mercedes K-line and MBISO share
    * it.
    */
   public boolean baudRateSwitched;
   /**
    * True only while scanBus runs its second BMW pass; createHandler then builds BmwKlineDtcReader
    * instead of BmwKbusDtcReader.
    */
   public boolean bmwFilterActive = false;
   /**
    * Ensures the Volkswagen identifier commands go out only once per pass.
    */
   public boolean vwIdentifierSent = false;
   public boolean vwFirstPass = true;
   public boolean vwSecondPass = false;
   /**
    * Selects which Toyota and Subaru CAN modules createHandler accepts. setupExtendedCan sets it,
    * and scanModules clears it at the start of each scan.
    */
   public boolean extendedCanActive = false;
   /**
    * Set after each Mercedes timing-level switch and consumed by the next Mercedes reader
    * createHandler builds, so only that first reader gets the wait flag.
    */
   public boolean pinSwitchPending = false;
   /**
    * Modules that had no codes but whose handler ended at statusLevel 4; scanModules replaces this
    * list at the start of each scan.
    */
   public ArrayList skippedModules;
   /**
    * Cast to ObdAdapter in loadModulesOnBus for the Bluetooth connected check and codeRoute.
    */
   public DeviceConnection connection;

   /**
    * Creating an instance clears the static multiResponseEnabled and headersEnabled flags. The
    * next handler setup on any instance therefore resends those adapter commands.
    */
   public ModuleScanManager() {
      multiResponseEnabled = false;
      this.canFixApplied = false;
      headersEnabled = false;
      this.skippedModules = new ArrayList();
      this.modulesByBus = new LinkedHashMap();
   }

   /**
    * Builds the Mercedes module list for the current VIN. CAN vehicles read a per-chassis ECU list
    * for the nearest model year that has one, and other protocol types read kline_modules.json
    * filtered by chassis code. Each entry goes through createModule, and finalizeModules runs
    * before the list is returned.
    */
   public static ArrayList getVehicleModules(ObdProtocolType type) {
      // The VIN comes from VehicleScanner.vehicleInfo. The context is set before
      // VinDecoder.getInstance, and getModelYear relies on that instance.
      MercedesModuleList scanner = new MercedesModuleList(((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getVin(), type);
      Context context = scanner.context = VehicleScanner.context;
      String vin = scanner.vin;
      VinDecoder.getInstance(context);
      scanner.year = VinDecoder.getModelYear(vin);
      // The chassis code is looked up only for 17-character VINs; for any other length chassisCode
      // keeps the value MercedesModuleList gave it.
      if (vin.length() == 17) {
         // the chassis lookup key is taken from VIN positions 4-5 and 10
         String chassisKey = vin.substring(3, 5) + vin.substring(9, 10);
         String chassisJson = ObdUtils.readAssetFile(scanner.context, "mercedes/chassis.json");
         Map chassisMap = (Map)new Gson().fromJson(chassisJson, new ChassisMapType().getType());
         String chassis;
         // A key missing from chassis.json, or an entry with no "chassis" value, falls back to
         // "000".
         if (!chassisMap.containsKey(chassisKey) || (chassis = (String)((Map)chassisMap.get(chassisKey)).get("chassis")) == null) {
            chassis = "000";
         }

         logDebug("Info found for Chassis code : ".concat(chassis));
         scanner.chassisCode = chassis;
      }

      Object[] args = new Object[]{vin, scanner.year};
      logDebug(String.format(Locale.US, "Loading Chassis Info for vin %s and year %s", args));
      if (scanner.protocolType == ObdProtocolType.CAN) {
         int year = scanner.year;
         List ecuList = new ArrayList();

         // searchLoop is re-entered after each year whose file parsed to an empty list.
         // Re-entering resets yearFolder to null, so the folder listing check restarts one year
         // lower.
         searchLoop:
         while (true) {
            String yearFolder = null;
            // walk back through the model years until a non-empty ECU list for the chassis is found
            while (ecuList.size() == 0 && year >= 2003) {
               // Steps back a year while the year's asset folder lacks <chassisCode>.json. If list
               // throws, yearFolder stays set and that year's file is read anyway. Example: a
               // requested 2015 with the file only under 2012 checks 2015, 2014 and 2013, then
               // stops at 2012.
               while (yearFolder == null && year >= 2003) {
                  yearFolder = "mercedes/years/" + year;
                  logInfo("LOOKING FOR " + yearFolder);
                  try {
                     if (!Arrays.asList(scanner.context.getAssets().list(yearFolder)).contains(scanner.chassisCode + ".json")) {
                        --year;
                        yearFolder = null;
                     }
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }

               // yearFolder is null only when no folder from the requested year down to 2003 held
               // the file.
               if (yearFolder != null) {
                  String listPath = yearFolder + "/" + scanner.chassisCode;
                  String listJson = ObdUtils.readAssetFile(scanner.context, listPath + ".json");
                  // The year's file is parsed as a list of string rows. The log reports both the
                  // requested and the matched year.
                  ecuList = (List)new Gson().fromJson(listJson, new EcuListType().getType());
                  logInfo("Found ECU list file for chassisCode " + scanner.chassisCode + " with requested Year: " + scanner.year + ", and actual year " + year);
               } else {
                  logInfo("No ECU list file found for chassisCode " + scanner.chassisCode + " between years " + scanner.year + " and " + year);
               }

               // An empty list moves one more year back. Once year drops below 2003 the inner loop
               // stops, and an empty list falls through to the module-building step with nothing
               // to add.
               if (ecuList.size() == 0) {
                  logInfo("Found file - but no modules loaded for year " + year);
                  --year;
                  continue searchLoop;
               }
            }

            // Every call that reaches the CAN branch returns from here, so the K-line code below
            // runs only when the protocol type is not CAN.
            scanner.canList = true;
            for (ArrayList entry : (List<ArrayList>)ecuList) {
               // Each row is stored into a String array, so every element of the row must be a
               // string.
               String[] fields = (String[])entry.toArray(new String[entry.size()]);
               // Rows shorter than five fields are skipped. Field 2 holds the bus, and only rows
               // whose bus mentions CAN or UDS become modules.
               if (fields.length > 0 && fields.length >= 5) {
                  EnhancedData module;
                  if (scanner.protocolType.equals(ObdProtocolType.CAN) && (fields[2].contains("CAN") || fields[2].contains("UDS"))) {
                     logDebug("ECU: " + fields[0] + " BUS: " + fields[2] + " LIGHT: " + fields[3] + " CATEGORY: " + fields[4]);
                     // Arguments follow the same order (acronym, description, light, category) as
                     // the K-line path below. A null result from createModule is dropped.
                     module = scanner.createModule(fields[0], fields[1], fields[3], fields[4]);
                  } else {
                     module = null;
                  }

                  if (module != null) {
                     scanner.modules.add(module);
                  }
               }
            }

            scanner.finalizeModules();
            return scanner.modules;
         }
      }

      // Reads modules.chassis from kline_modules.json and collects every module of each chassis
      // entry whose code equals chassisCode. A field missing from a matched entry makes the Gson
      // accessor chain throw.
      String chassisCode = scanner.chassisCode;
      String klineJson = ObdUtils.readAssetFile(scanner.context, "mercedes/kline_modules.json");
      JsonArray chassisArray = new Gson().fromJson(klineJson, JsonObject.class).get("modules").getAsJsonObject().get("chassis").getAsJsonArray();
      ArrayList entries = new ArrayList();
      for (JsonElement chassisElement : chassisArray) {
         if (chassisElement.getAsJsonObject().get("code").getAsString().equals(chassisCode)) {
            for (JsonElement moduleElement : chassisElement.getAsJsonObject().get("module").getAsJsonArray()) {
               KLineModuleEntry entry = new KLineModuleEntry();
               JsonObject moduleObject = moduleElement.getAsJsonObject();
               entry.acronym = moduleObject.get("Acronym").getAsString();
               entry.description = moduleObject.get("Description").getAsString();
               moduleObject.get("Common").getAsBoolean();
               moduleObject.get("Pin").getAsInt();
               entry.light = moduleObject.get("Light").getAsString();
               entry.category = moduleObject.get("ModuleCategory").getAsString();
               entries.add(entry);
            }
         }
      }

      // canList records which source built the list: true on the CAN path, false here.
      scanner.canList = false;
      for (KLineModuleEntry entry : (ArrayList<KLineModuleEntry>)entries) {
         EnhancedData module = scanner.createModule(entry.acronym, entry.description, entry.light, entry.category);
         if (module != null) {
            scanner.modules.add(module);
         }
      }

      scanner.finalizeModules();
      return scanner.modules;
   }

   /**
    * Returns the reader for one module, or null when the module must not be read in the current
    * pass (wrong Chrysler variant, GM stage, or Toyota/Subaru extended-CAN mode). Before building
    * the reader it sends the adapter setup the vendor and bus need, each guarded by a flag so it
    * is sent once. At the end it switches the adapter protocol if it does not match the module's
    * bus, a step every early return skips.
    */
   public final DtcResponseParser createHandler(Manufacturer vendor, EnhancedData module) {
      // Response printing is turned on for CAN modules of these five vendors; enablePrintResponses
      // itself sends the command only once.
      if (module.protocol.equals(ObdProtocolType.CAN) && !this.printResponsesRequested) {
         if (vendor.equals(Manufacturer.FORD) || vendor.equals(Manufacturer.MITSUBISHI) || vendor.equals(Manufacturer.SUBARU) || vendor.equals(Manufacturer.TOYOTA) || vendor.equals(Manufacturer.NISSAN)) {
            this.enablePrintResponses();
         }
      }

      DtcResponseParser result = null;
      if (module.protocol == ObdProtocolType.CAN || module.protocol == ObdProtocolType.CAN_B || module.protocol == ObdProtocolType.GM_LAN) {
         // The CAN setup runs once per instance while canFixApplied stays false. Volkswagen first
         // switches to the module's bus when the current protocol name neither contains the bus
         // name nor equals the name of the code getProtocolCode gives for it.
         if (!this.canFixApplied) {
            if (vendor.equals(Manufacturer.VOLKSWAGEN)) {
               String modName = ObdProtocolNames.protocolName(this.currentProtocol);
               int modCode = this.getProtocolCode(module.protocol);
               if (!modName.contains(module.protocol.name()) && !modName.equals(ObdProtocolNames.protocolName(modCode))) {
                  this.switchProtocol(module.protocol);
               }
            }

            logInfo("MODULE: turning on CAN fix");
            int currentBus = this.currentProtocol;
            // The monitor command gets the mask "7FF", except for Honda or when the current
            // protocol code is 9 or 7, which get "1FFFFFFF".
            if (vendor != Manufacturer.HONDA && currentBus != 9 && currentBus != 7) {
               String command = AdapterCommands.getMonitorCommand().concat("7FF");
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
            } else {
               String responseString = AdapterCommands.getMonitorCommand().concat("1FFFFFFF");
               ((ObdAdapter)getActiveSession()).isOkResponse(responseString);
            }

            this.canFixApplied = true;
         }

         if (vendor == Manufacturer.CHRYSLER) {
            int currentBus = this.currentProtocol;
            // Chrysler on protocol code 9 or 7 turns headers on before the probe is built.
            if ((currentBus == 9 || currentBus == 7) && !headersEnabled) {
               enableHeaders();
            }

            // The probe reader also works as the classifier. Its is29BitBus, is3BPins and isCdPins
            // answers are tested against the ordinal of currentCanVariant, which scanModules sets
            // before each pass, and an ordinal outside 0 to 5 keeps every module.
            ChryslerCanDtcReader probe = new ChryslerCanDtcReader(module);
            result = probe;
            // only keep the module when it belongs to the CAN variant currently being scanned
            switch(currentCanVariant.ordinal()) {
            case 0:
               if (probe.is29BitBus() || probe.is3BPins() || probe.isCdPins()) {
                  return null;
               }
               break;
            case 1:
               if (probe.is29BitBus() || !probe.is3BPins()) {
                  return null;
               }
               break;
            case 2:
               if (!probe.is29BitBus() || probe.is3BPins() || probe.isCdPins()) {
                  return null;
               }
               break;
            case 3:
               if (!probe.is29BitBus() || probe.is3BPins() || probe.isCdPins()) {
                  return null;
               }
               break;
            case 4:
               if (!probe.isCdPins()) {
                  return null;
               }
               break;
            case 5:
               if (!probe.is3BPins() || !probe.is29BitBus()) {
                  return null;
               }
               break;
            default:
               break;
            }
         } else if (vendor == Manufacturer.FORD || vendor == Manufacturer.MAZDA) {
            result = new FordCanDtcReader(module);
         } else if (vendor == Manufacturer.GM) {
            // GM CAN modules trigger getHeadersOnCommand once, tracked by multiResponseEnabled.
            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            result = new GmCanHandler(module);
            // GM LAN modules return here, before the stage test and the final protocol check.
            if (module.protocol.equals(ObdProtocolType.GM_LAN)) {
               return result;
            }

            // Stage tag: HS2CAN in extraData means stage 2, HS4CAN stage 3, anything else stage 1,
            // and the module is read only when gmScanStage matches. Example: an HS4CAN module
            // during stage 2 returns null. extraData must be non-null here.
            int hs2 = 1;
            if (module.extraData.get("HS2CAN") != null) {
               hs2 = 2;
            } else if (module.extraData.get("HS4CAN") != null) {
               hs2 = 3;
            }

            if (hs2 != gmScanStage) {
               return null;
            }
         } else if (vendor == Manufacturer.TOYOTA) {
            result = new ToyotaCanDtcReader(module);
            // A module is read only when its isExtCAN tag matches extendedCanActive: untagged
            // modules in the normal pass, tagged ones after setupExtendedCan. Every path returns
            // here, skipping the final protocol check, and extraData must be non-null.
            if (module.extraData.containsKey("isExtCAN") || !this.extendedCanActive) {
               if (!module.extraData.containsKey("isExtCAN") || this.extendedCanActive) {
                  return result;
               }

               logInfo("Not supposed to read this module right now - returning null");
               return null;
            }

            logInfo("Not supposed to read this module right now - returning null");
            return null;
         } else if (vendor == Manufacturer.BMW) {
            result = new BmwCanDtcReader(module);
         } else if (vendor == Manufacturer.NISSAN) {
            result = new NissanCanKlineHandler(module);
         } else if (vendor == Manufacturer.VOLKSWAGEN) {
            if (!headersEnabled) {
               enableHeaders();
            }

            // On the first pass the first VW module sends headers-off and LMCR0; on the second
            // pass it sends headers-on and LMCR1. vwIdentifierSent limits each pair to one send
            // per pass, and scanModules clears it between passes.
            if (this.vwFirstPass && !this.vwIdentifierSent) {
               this.vwIdentifierSent = true;
               String command = AdapterCommands.getHeadersOffCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
               ((ObdAdapter)getActiveSession()).isOkResponse("LMCR0");
            } else if (!this.vwFirstPass && !this.vwIdentifierSent) {
               this.vwIdentifierSent = true;
               String command = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
               ((ObdAdapter)getActiveSession()).isOkResponse("LMCR1");
            }

            // The flag passed to Tp2Connection marks the pass: true only during the second pass.
            if (this.vwSecondPass) {
               result = new Tp2Connection(module, true);
            } else {
               result = new Tp2Connection(module, false);
            }
         } else if (vendor == Manufacturer.HONDA) {
            result = new HondaCanDtcReader(module);
         } else if (vendor == Manufacturer.HYUNDAI) {
            if (!headersEnabled) {
               enableHeaders();
            }

            result = new DtcScanner(module);
         } else if (vendor == Manufacturer.MERCEDES) {
            result = new DtcProtocolScanner(module);
         } else if (vendor == Manufacturer.MITSUBISHI) {
            result = new MitsubishiCanDtcReader(module);
         } else if (vendor == Manufacturer.SUBARU) {
            DtcReader reader = new DtcReader(module);
            // Same rule as Toyota: with extendedCanActive only isExtCAN modules get the reader,
            // without it only untagged ones. Every path returns before the final protocol check.
            if (this.extendedCanActive) {
               if (module.extraData.containsKey("isExtCAN")) {
                  return reader;
               }

               logInfo("Not supposed to read this module right now - returning null (E-CAN)o");
               return null;
            }

            if (module.extraData.containsKey("isExtCAN")) {
               logInfo("Not supposed to read this module right now - returning null (C-29)");
               return null;
            }

            return reader;
         }
      } else if (module.protocol == ObdProtocolType.ISO) {
         // K-line modules first move the adapter to ISO unless the current code is already 3, 4 or
         // 5. switchProtocol then records 5, or 0 if the switch threw.
         if (this.currentProtocol != 3 && this.currentProtocol != 5 && this.currentProtocol != 4) {
            this.switchProtocol(ObdProtocolType.ISO);
         }

         if (vendor == Manufacturer.TOYOTA) {
            // If currentProtocol is still outside 3, 4 and 5 (0 after a failed switch) it is
            // forced to 5. If it is 3 or 4 it is replaced by canBusType.
            if (this.currentProtocol != 3 && this.currentProtocol != 5 && this.currentProtocol != 4) {
               this.currentProtocol = 5;
            } else if (this.currentProtocol != 5) {
               this.currentProtocol = this.canBusType;
            }

            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            if (!headersEnabled) {
               enableHeaders();
            }

            result = new ToyotaKlineDtcReader(module);
         } else if (vendor == Manufacturer.BMW) {
            // bmwFilterActive is true only during scanBus's second pass, so the first pass builds
            // the K-bus reader and the second the filtered K-line reader.
            if (this.bmwFilterActive) {
               result = new BmwKlineDtcReader(module);
            } else {
               result = new BmwKbusDtcReader(module);
            }
         } else if (vendor == Manufacturer.NISSAN) {
            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            if (!headersEnabled) {
               enableHeaders();
            }

            result = new NissanKlineDtcReader(module);
         } else if (vendor == Manufacturer.VOLKSWAGEN) {
            if (!headersEnabled) {
               enableHeaders();
            }

            result = new VwKlineDtcReader(module);
         } else if (vendor == Manufacturer.HONDA) {
            // Sends the protocol-select command with index 5 when currentProtocol differs from
            // canBusType. currentProtocol itself is not updated here.
            if (this.currentProtocol != this.canBusType) {
               String protocolSwitchrCommand = AdapterCommands.useAtPrefix ? "ATSP5" : "LMSP5";
               ((ObdAdapter)getActiveSession()).isOkResponse(protocolSwitchrCommand);
            }

            if (!headersEnabled) {
               enableHeaders();
            }

            result = new HondaKLineDtcReader(module);
         } else if (vendor == Manufacturer.HYUNDAI) {
            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            if (!headersEnabled) {
               enableHeaders();
            }

            // The interface-format command is sent once per instance and recorded in
            // baudRateSwitched.
            if (!this.baudRateSwitched) {
               String baudCommand = AdapterCommands.getInterfaceFormatCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(baudCommand);
               this.baudRateSwitched = true;
            }

            result = new HyundaiKlineDtcReader(module);
         } else if (vendor == Manufacturer.MERCEDES) {
            if (!headersEnabled) {
               enableHeaders();
            }

            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            if (!this.baudRateSwitched) {
               String baudCommand = AdapterCommands.getInterfaceFormatCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(baudCommand);
               this.baudRateSwitched = true;
            }

            // The reader's static delay flag takes pinSwitchPending, and the pending flag is then
            // cleared. Only the first module read after a timing-level switch in scanModules gets
            // the delay.
            result = new KwpDtcReader(module);
            KwpDtcReader.klineDelayPending = this.pinSwitchPending;
            this.pinSwitchPending = false;
         } else if (vendor == Manufacturer.SUBARU) {
            // klineWaitPending is used once. It sets the K-line wait and clears itself.
            if (AssetXmlLoader.klineWaitPending) {
               KlineDtcReader.needsKlineWait = true;
               AssetXmlLoader.klineWaitPending = false;
            }

            // Every Subaru K-line reader is built with SubaruProtocol.initializing.
            result = new KlineDtcReader(module, SubaruProtocol.initializing);
         } else if (vendor == Manufacturer.MITSUBISHI) {
            result = new MitsubishiDtcScan(module);
         }
      } else if (module.protocol == ObdProtocolType.NISSAN_CAN_ON_KLINE) {
         result = new NissanCanKlineHandler(module);
      } else {
         // MUT modules return at once, with no adapter setup and no protocol check.
         if (module.protocol == ObdProtocolType.MUT) {
            return new MemorizedDtcReader(module);
         }

         // The model-year tests decode the adapter's lastResponse with VinDecoder.getModelYear.
         // Chrysler before 2012 moves to protocol code 2 with a direct select command.
         if (vendor == Manufacturer.CHRYSLER && VinDecoder.getModelYear(((ObdAdapter)getActiveSession()).lastResponse) < 2012) {
            if (this.currentProtocol != 2) {
               String prefixCommand = AdapterCommands.useAtPrefix ? "ATSP2" : "LMSP2";
               ((ObdAdapter)getActiveSession()).isOkResponse(prefixCommand);
               this.currentProtocol = 2;
            }

            result = new AirbagDtcReader(module);
         } else if ((vendor == Manufacturer.FORD || vendor == Manufacturer.MAZDA) && VinDecoder.getModelYear(((ObdAdapter)getActiveSession()).lastResponse) < 2014) {
            if (this.currentProtocol != 1) {
               String prefixCommand = AdapterCommands.useAtPrefix ? "ATSP1" : "LMSP1";
               ((ObdAdapter)getActiveSession()).isOkResponse(prefixCommand);
               this.currentProtocol = 1;
            }

            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            return new FordPwmDtcReader(module);
         } else if (vendor == Manufacturer.GM && VinDecoder.getModelYear(((ObdAdapter)getActiveSession()).lastResponse) < 2015) {
            if (this.currentProtocol != 2) {
               String prefixCommand = AdapterCommands.useAtPrefix ? "ATSP2" : "LMSP2";
               ((ObdAdapter)getActiveSession()).isOkResponse(prefixCommand);
               this.currentProtocol = 2;
            }

            if (!multiResponseEnabled) {
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            String headerCommand = AdapterCommands.getEchoOffCommand();
            // headersEnabled ends true only when the echo-off command is not acknowledged.
            headersEnabled = !((ObdAdapter)getActiveSession()).isOkResponse(headerCommand);
            result = new HeaderDtcReader(module);
         } else if (module.protocol == ObdProtocolType.MBISO) {
            // MBISO sends the header, multi-response and interface-format commands once each. Only
            // Mercedes gets a reader here, so other vendors leave result null.
            if (!headersEnabled) {
               logError("TURNING ON HEADERS");
               enableHeaders();
            }

            if (!multiResponseEnabled) {
               logError("TURNING ON MULTI-RESPONSE");
               String headerPrintCommand = AdapterCommands.getHeadersOnCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
               multiResponseEnabled = true;
            }

            if (!this.baudRateSwitched) {
               logError("TURNING OFF BAUD RATE");
               String baudCommand = AdapterCommands.getInterfaceFormatCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(baudCommand);
               this.baudRateSwitched = true;
            }

            if (vendor == Manufacturer.MERCEDES) {
               result = new MbisoCodeReader(module);
               // Same one-shot hand-off of pinSwitchPending as for the Mercedes K-line reader.
               MbisoCodeReader.waitPending = this.pinSwitchPending;
               this.pinSwitchPending = false;
            }
         }
      }

      // Final check: switch when the current protocol's name neither contains the module's bus
      // name nor equals the name of getProtocolCode's value for that bus. An ISO_9141 adapter is
      // kept for MBISO modules. The switch also happens when result is null.
      String modName = ObdProtocolNames.protocolName(this.currentProtocol);
      int modCode = this.getProtocolCode(module.protocol);
      if (!modName.contains(module.protocol.name()) && !modName.equals(ObdProtocolNames.protocolName(modCode)) && (!modName.equals("ISO_9141") || !module.protocol.name().equals("MBISO"))) {
         Object[] args = new Object[]{this.currentProtocol, module.protocol.name()};
         String line = String.format(Locale.US, "Attempting to switch OBD Protocols from %s to %s", args);
         logInfo(line);
         this.switchProtocol(module.protocol);
      }

      return result;
   }

   /**
    * Sends AdapterCommands' echo-on command and marks headersEnabled true whether or not the
    * adapter acknowledged it.
    */
   public static void enableHeaders() {
      String headerPrintCommand = AdapterCommands.getEchoOnCommand();
      ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
      headersEnabled = true;
   }

   /**
    * Maps a bus type to the numeric code used in protocol-select commands: PWM 1, VPW 2, MBISO 3,
    * ISO and KLINE 5. CAN gives canBusType when that is 7, 8 or 9, and 6 otherwise. Every other
    * type gives 0, which switchProtocol treats as no switch. Example: CAN with canBusType 0 gives
    * 6.
    */
   public final int getProtocolCode(ObdProtocolType type) {
      int protocol = 0;
      if (type == ObdProtocolType.PWM) {
         protocol = 1;
      } else if (type == ObdProtocolType.VPW) {
         protocol = 2;
      } else if (type == ObdProtocolType.ISO || type == ObdProtocolType.KLINE) {
         protocol = 5;
      } else if (type == ObdProtocolType.MBISO) {
         protocol = 3;
      } else if (type == ObdProtocolType.CAN) {
         switch(this.canBusType) {
         case 7:
            protocol = 7;
            break;
         case 8:
            protocol = 8;
            break;
         case 9:
            protocol = 9;
            break;
         default:
            protocol = 6;
         }
      }

      return protocol;
   }

   /**
    * Reads codes from every bus and returns the modules that reported codes, or null when
    * modulesByBus is null. It resets the per-scan vendor flags and skippedModules, seeds
    * currentProtocol from the adapter and sets totalModuleCount. It then either delegates to
    * moduleSet or walks modulesByBus bus by bus, wrapping loadModulesOnBus in vendor-specific
    * command sequences.
    */
   public final ArrayList scanModules(boolean useFilterFlag) {
      this.enablePrintResponses();
      ArrayList scanResults = new ArrayList();
      this.skippedModules = new ArrayList();
      logInfo("Resetting man-specific variables.");
      this.vwSecondPass = false;
      this.extendedCanActive = false;
      int activeProtocol = ((ObdAdapter)getActiveSession()).protocolCode;
      this.currentProtocol = activeProtocol;
      // BMW on codes 6 to 9 sets the header to 6F1 and, only if that is acknowledged, sends LMCD1.
      if (this.vehicleMake == Manufacturer.BMW && 6 <= activeProtocol && activeProtocol <= 9) {
         Object[] args = new Object[]{AdapterCommands.getHeaderSetCommand()};
         String command = String.format(Locale.US, "%s6F1", args);
         if (((ObdAdapter)getActiveSession()).isOkResponse(command)) {
            ((ObdAdapter)getActiveSession()).isOkResponse("LMCD1");
         }
      }

      if (this.modulesByBus == null) {
         logError("PARSE XML FIRST");
         return null;
      } else {
         this.scannedModuleCount = 0;
         // With a moduleSet, modulesByBus becomes its parsed tables (only common modules when
         // filtering, otherwise the same map object), and reading is left to
         // moduleSet.readEntries.
         if (this.moduleSet != null) {
            LinkedHashMap modulesToQuery = new LinkedHashMap();
            if (useFilterFlag) {
               for (ObdProtocolType protocol : (Set<ObdProtocolType>)this.moduleSet.parsedTables.keySet()) {
                  ArrayList filteredModules = new ArrayList();
                  for (EnhancedData module : (EnhancedData[])this.moduleSet.parsedTables.get(protocol)) {
                     if (module.commonModule) {
                        filteredModules.add(module);
                     }
                  }

                  modulesToQuery.put(protocol, filteredModules.toArray(new EnhancedData[filteredModules.size()]));
               }
            } else {
               modulesToQuery = this.moduleSet.parsedTables;
            }

            this.modulesByBus = modulesToQuery;
            // The count is taken after modulesByBus is replaced, so progress follows the moduleSet
            // tables.
            this.totalModuleCount = this.countTotalModules(useFilterFlag);
            scanResults.addAll(this.moduleSet.readEntries(useFilterFlag));
         } else {
            // Without a moduleSet, the count is taken before the loop rewrites entries of
            // modulesByBus in the VW, Honda and VW second-pass branches.
            this.totalModuleCount = this.countTotalModules(useFilterFlag);
            for (ObdProtocolType currentProtocol : (Set<ObdProtocolType>)this.modulesByBus.keySet()) {
               if (this.vehicleMake.equals(Manufacturer.VOLKSWAGEN) && currentProtocol == ObdProtocolType.CAN) {
                  // clear the ids of every other module that shares its address with a non-global module
                  EnhancedData[] canModules = (EnhancedData[])this.modulesByBus.get(ObdProtocolType.CAN);
                  ArrayList namedModules = new ArrayList();
                  for (EnhancedData module : canModules) {
                     if (!module.acronym.startsWith("VAGglob")) {
                        namedModules.add(module);
                     }
                  }

                  for (EnhancedData module : (ArrayList<EnhancedData>)namedModules) {
                     for (EnhancedData other : canModules) {
                        // A module is cleared when both its request and response ids equal those
                        // of a non-VAGglob module other than itself; a cleared module keeps empty
                        // strings for both ids.
                        if (other != module && other.requestId.equals(module.requestId) && other.responseId.equals(module.responseId)) {
                           other.requestId = "";
                           other.responseId = "";
                        }
                     }
                  }

                  // Puts back the same array, whose elements were changed in place.
                  this.modulesByBus.put(ObdProtocolType.CAN, canModules);
               }

               ArrayList busModules;
               // Hyundai ISO on firmware 4.07 or later reads the K-line bus once per high pin. ISO
               // is selected first unless the code is already 3, 4 or 5.
               if (this.vehicleMake.equals(Manufacturer.HYUNDAI) && currentProtocol == ObdProtocolType.ISO && ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07D) {
                  if (this.currentProtocol != 3 && this.currentProtocol != 5 && this.currentProtocol != 4) {
                     this.switchProtocol(ObdProtocolType.ISO);
                  }

                  busModules = new ArrayList();
                  int[] pins = HyundaiKlineDtcReader.pinValues;
                  // This reads the four first pins of HyundaiKlineDtcReader.pinValues. The array must
                  // hold at least four. The command is the pin shifted one hex digit, so pin 12
                  // gives 0xC0 and "LMSMC0".
                  for (int index = 0; index < 4; ++index) {
                     int pin = pins[index];
                     logInfo("SWITCHING TO PIN: " + Integer.toHexString(pin).toUpperCase(Locale.US));
                     String response = "LMSM" + Integer.toHexString(pin << 4).toUpperCase();
                     ((ObdAdapter)getActiveSession()).isOkResponse(response);
                     // Each pin switch sets the reader's static klineWaitPending and highPin
                     // before that pin's modules are loaded.
                     HyundaiKlineDtcReader.klineWaitPending = true;
                     HyundaiKlineDtcReader.highPin = pin;
                     for (EnhancedData module : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, ObdProtocolType.ISO)) {
                        // The suffix uses the decimal pin, e.g. pin 12 turns "ABS" into
                        // "ABS_PIN_12". Results from different pins therefore stay separate, and a
                        // match merges only within the same pin.
                        String acronym = module.acronym = module.acronym + "_PIN_" + pin;
                        EnhancedData e = findMatchingModule(module.requestId, module.responseId, acronym, busModules);
                        if (e == null) {
                           busModules.add(module);
                        } else {
                           mergeModuleData(e, module);
                        }
                     }

                     // After pin 12 is read, headers are turned off, a fixed header is set, and
                     // the MUT modules are appended without merging. This is the only place
                     // Hyundai MUT modules are read, since the MUT bus's own turn in the loop is
                     // skipped.
                     if (pin == 12) {
                        String command = AdapterCommands.getHeadersOffCommand();
                        ((ObdAdapter)getActiveSession()).isOkResponse(command);
                        multiResponseEnabled = false;
                        Object[] args = new Object[]{AdapterCommands.getHeaderSetCommand()};
                        command = String.format(Locale.US, "%s8040F1", args);
                        ((ObdAdapter)getActiveSession()).isOkResponse(command);
                        busModules.addAll(this.loadModulesOnBus(useFilterFlag, ObdProtocolType.MUT));
                     }
                  }
               } else if (this.vehicleMake.equals(Manufacturer.HYUNDAI) && currentProtocol == ObdProtocolType.MUT) {
                  continue;
               } else if (this.vehicleMake.equals(Manufacturer.MERCEDES) && currentProtocol == ObdProtocolType.ISO || currentProtocol == ObdProtocolType.MBISO) {
                  if (this.currentProtocol != 3 && this.currentProtocol != 5 && this.currentProtocol != 4) {
                     this.switchProtocol(ObdProtocolType.ISO);
                  }

                  busModules = new ArrayList();
                  // Below firmware 4.06 busModules stays empty, so no modules on this bus are read.
                  // Five timing levels are required in KwpDtcReader.timingLevels.
                  if (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.06D) {
                     int[] timingLevels = KwpDtcReader.timingLevels;
                     for (int index = 0; index < 5; ++index) {
                        int pin = timingLevels[index];
                        // The level is written as its hex digits followed by "0", e.g. level 7
                        // gives "70" and the command "LMSM70".
                        String pinHex = (Integer.toHexString(pin) + Integer.toHexString(0)).toUpperCase(Locale.US);
                        Object[] args = new Object[]{"LMSM" + pinHex};
                        logInfo(String.format(Locale.US, "Sending pin switch command: %s", args));
                        String response = "LMSM" + pinHex;
                        ((ObdAdapter)getActiveSession()).isOkResponse(response);
                        ((ObdAdapter)getActiveSession()).protocolState.value = pin;
                        this.pinSwitchPending = true;
                        for (EnhancedData module : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, currentProtocol)) {
                           String acronym = module.acronym = module.acronym + "_PIN_" + pin;
                           EnhancedData e = findMatchingModule(module.requestId, module.responseId, acronym, busModules);
                           if (e == null) {
                              busModules.add(module);
                           } else {
                              mergeModuleData(e, module);
                           }
                        }
                     }
                  }
               } else if (this.vehicleMake.equals(Manufacturer.GM) && (currentProtocol == ObdProtocolType.GM_LAN || currentProtocol == ObdProtocolType.CAN)) {
                  // GM LAN needs firmware 4.07 or later; below that the bus is skipped with a
                  // logged error. Each returned module gets the "**SW" suffix and a fresh
                  // extraData map holding only IS_GM_LAN, replacing any earlier entries.
                  if (currentProtocol == ObdProtocolType.GM_LAN) {
                     if (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07D) {
                        ((ObdAdapter)getActiveSession()).isOkResponse("LMSP:");
                        busModules = new ArrayList();
                        for (EnhancedData module : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, ObdProtocolType.GM_LAN)) {
                           module.acronym = module.acronym + "**SW";
                           module.extraData = new HashMap();
                           module.extraData.put("IS_GM_LAN", "1");
                           busModules.add(module);
                        }
                     } else {
                        logError("Attempted to performScan GM LAN without the correct firmware versions");
                        continue;
                     }
                  } else {
                     // For GM CAN, headersEnabled records whether echo-on was acknowledged.
                     // Headers-on is then sent and multiResponseEnabled set, so createHandler does
                     // not resend it.
                     String headerCommand = AdapterCommands.getEchoOnCommand();
                     headersEnabled = ((ObdAdapter)getActiveSession()).isOkResponse(headerCommand);
                     headerCommand = AdapterCommands.getHeadersOnCommand();
                     ((ObdAdapter)getActiveSession()).isOkResponse(headerCommand);
                     multiResponseEnabled = true;
                     busModules = new ArrayList();
                     int[] versionCompare;
                     // Firmware 4.07 or later runs three stages; older firmware runs only stage 1.
                     if (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07D) {
                        versionCompare = new int[]{1, 2, 3};
                     } else {
                        versionCompare = new int[]{1};
                     }

                     for (int i : versionCompare) {
                        // gmScanStage is set before each load so createHandler keeps only that
                        // stage's modules. Stage 2 first sends LMSMCD and stage 3 LMSM3B, and
                        // every stage reloads the whole CAN array.
                        gmScanStage = i;
                        if (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07D) {
                           if (i == 2) {
                              Object[] args = new Object[]{"LMSM", "CD"};
                              String command = String.format(Locale.US, "%s%s", args);
                              ((ObdAdapter)getActiveSession()).isOkResponse(command);
                           } else if (i == 3) {
                              Object[] args = new Object[]{"LMSM", "3B"};
                              String command = String.format(Locale.US, "%s%s", args);
                              ((ObdAdapter)getActiveSession()).isOkResponse(command);
                           }
                        }

                        busModules.addAll(this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN));
                     }

                     // The protocol command is sent once after all stages are read.
                     String protocolCommand = AdapterCommands.getProtocolCommand();
                     ((ObdAdapter)getActiveSession()).isOkResponse(protocolCommand);
                  }
               } else if (this.vehicleMake.equals(Manufacturer.TOYOTA) && currentProtocol == ObdProtocolType.CAN && ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 2.51D && (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() < 4.0D || ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.03D)) {
                  // The first read runs with extendedCanActive false, which scanModules cleared at
                  // its start, so only untagged modules are read. The second read after
                  // setupExtendedCan takes the isExtCAN ones.
                  busModules = this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN);
                  logInfo("Switching to extended can modules");
                  this.setupExtendedCan();
                  for (EnhancedData module : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN)) {
                     // Extended results get the "*EX" suffix and an isExtCAN tag, with extraData
                     // created when missing.
                     module.acronym = module.acronym + "*EX";
                     if (module.extraData == null) {
                        module.extraData = new HashMap();
                     }

                     module.extraData.put("isExtCAN", "1");
                     busModules.add(module);
                  }
               } else if (this.vehicleMake.equals(Manufacturer.BMW)) {
                  // K-bus reading is enabled from firmware 4.06 on; the flag is set on every BMW
                  // bus.
                  BmwKbusDtcReader.kbusEnabled = ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.06D;
                  if (currentProtocol == ObdProtocolType.ISO && ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.06D) {
                     busModules = new ArrayList();
                     // Reads two high pins from BmwIsoPins.pinValues. Before each, currentProtocol
                     // is set to 3 and protocol-select 5 is sent, then the pin shifted one hex
                     // digit (pin 7 gives "LMSM70").
                     int[] pins = BmwIsoPins.pinValues;
                     for (int index = 0; index < 2; ++index) {
                        int pin = pins[index];
                        this.currentProtocol = 3;
                        String command = AdapterCommands.useAtPrefix ? "ATSP5" : "LMSP5";
                        ((ObdAdapter)getActiveSession()).isOkResponse(command);
                        logInfo("SWITCHING TO PIN: " + Integer.toHexString(pin).toUpperCase(Locale.US));
                        command = "LMSM" + Integer.toHexString(pin << 4).toUpperCase(Locale.US);
                        ((ObdAdapter)getActiveSession()).isOkResponse(command);
                        for (EnhancedData module : (ArrayList<EnhancedData>)this.scanBus(useFilterFlag, ObdProtocolType.ISO)) {
                           module.acronym = module.acronym + "_PIN_" + pin;
                           module.extraData = new HashMap();
                           // The tag holds the pin in upper-case hex, e.g. pin 12 gives "C", while
                           // the acronym suffix uses decimal "12". The new map replaces any
                           // extraData the module had.
                           module.extraData.put("RESPONDED_HIGH_PIN", Integer.toHexString(pin).toUpperCase(Locale.US));
                           busModules.add(module);
                        }
                     }
                  } else {
                     busModules = this.scanBus(useFilterFlag, currentProtocol);
                  }
               } else if (this.vehicleMake.equals(Manufacturer.HONDA) && currentProtocol == ObdProtocolType.ISO) {
                  // Honda's DIAG-H path runs only when ISO is the only bus and firmware is 4.06 or
                  // later; otherwise the bus is read once.
                  if (this.modulesByBus.size() == 1 && ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.06D) {
                     // The first ISO read runs with handshakeDone true. LMSP; and LMIF5 are then
                     // sent, and a failure of either is only logged.
                     busModules = this.loadModulesOnBus(useFilterFlag, ObdProtocolType.ISO);
                     HondaKLineDtcReader.handshakeDone = true;
                     if (!((ObdAdapter)getActiveSession()).isOkResponse("LMSP;")) {
                        logInfo("Honda Failed with response string LMSP;");
                     }

                     if (!((ObdAdapter)getActiveSession()).isOkResponse("LMIF5")) {
                        logInfo("Honda Failed with request string LMIF5");
                     }

                     // rescan only the modules flagged as reachable over DIAG-H
                     ArrayList cleanedBusModules = new ArrayList();
                     ArrayList filterDiagHModules = new ArrayList();
                     // Every ISO module needs non-null extraData, since containsKey is called on
                     // it.
                     filterDiagHModules.addAll(Arrays.asList((EnhancedData[])this.modulesByBus.get(ObdProtocolType.ISO)));
                     for (EnhancedData module : (ArrayList<EnhancedData>)filterDiagHModules) {
                        if (!module.extraData.containsKey("isDIAGH")) {
                           cleanedBusModules.add(module);
                        }
                     }

                     // Removing the unflagged modules leaves the isDIAGH ones. That subset
                     // replaces the ISO entry of modulesByBus before the second read, which runs
                     // with handshakeDone false.
                     filterDiagHModules.removeAll(cleanedBusModules);
                     this.modulesByBus.put(ObdProtocolType.ISO, filterDiagHModules.toArray(new EnhancedData[filterDiagHModules.size()]));
                     ArrayList filterStatus = this.loadModulesOnBus(useFilterFlag, ObdProtocolType.ISO);
                     HondaKLineDtcReader.handshakeDone = false;
                     for (EnhancedData module : (ArrayList<EnhancedData>)filterStatus) {
                        // DIAG-H results get the "*DIAGH" suffix and a READ_VIA_DIAGH tag.
                        module.acronym = module.acronym + "*DIAGH";
                        if (module.extraData == null) {
                           module.extraData = new HashMap();
                        }

                        module.extraData.put("READ_VIA_DIAGH", "1");
                        busModules.add(module);
                     }

                     // After the DIAG-H read, protocol-select 5 is sent to return to the K-line
                     // bus.
                     Object[] args = new Object[]{AdapterCommands.useAtPrefix ? "ATSP5" : "LMSP5"};
                     String command = String.format(Locale.US, "Switching back to %s Protocol", args);
                     logInfo(command);
                     command = AdapterCommands.useAtPrefix ? "ATSP5" : "LMSP5";
                     ((ObdAdapter)getActiveSession()).isOkResponse(command);
                  } else {
                     busModules = this.loadModulesOnBus(useFilterFlag, currentProtocol);
                  }
               } else if (this.vehicleMake.equals(Manufacturer.NISSAN) && currentProtocol == ObdProtocolType.NISSAN_CAN_ON_KLINE) {
                  // Sets code 6 and sends the protocol command and monitor mask 7FF. It then turns
                  // headers and echo off, clearing both static flags, reads the modules, and
                  // finally sets the monitor mask to 7F8.
                  this.currentProtocol = 6;
                  String command = AdapterCommands.getProtocolCommand();
                  String nissanProtocol = ((ObdAdapter)getActiveSession()).sendCommand(command).response;
                  command = AdapterCommands.getMonitorCommand().concat("7FF");
                  ((ObdAdapter)getActiveSession()).isOkResponse(command);
                  String headerPrintCommand = AdapterCommands.getHeadersOffCommand();
                  ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
                  multiResponseEnabled = false;
                  headerPrintCommand = AdapterCommands.getEchoOffCommand();
                  ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
                  headersEnabled = false;
                  busModules = this.loadModulesOnBus(useFilterFlag, currentProtocol);
                  command = AdapterCommands.getMonitorCommand().concat("7F8");
                  ((ObdAdapter)getActiveSession()).isOkResponse(command);
               } else if (this.vehicleMake.equals(Manufacturer.MITSUBISHI) && currentProtocol == ObdProtocolType.ISO) {
                  ((ObdAdapter)getActiveSession()).isOkResponse("LMKR1");
                  MitsubishiDtcScan.firstKlineWait = true;
                  busModules = this.loadModulesOnBus(useFilterFlag, ObdProtocolType.ISO);
                  Object[] args = new Object[]{"LMKB", "28A0"};
                  String command = String.format(Locale.US, "%s%s", args);
                  ((ObdAdapter)getActiveSession()).isOkResponse(command);
               } else if (this.vehicleMake.equals(Manufacturer.CHRYSLER) && currentProtocol == ObdProtocolType.CAN) {
                  // A protocol code of 9 or 7 runs only the additionalBusTests variants; any other
                  // code runs only busTests.
                  busModules = new ArrayList();
                  boolean is29Bit = false;
                  if (this.currentProtocol == 9 || this.currentProtocol == 7) {
                     is29Bit = true;
                  }

                  ArrayList busTests = new ArrayList();
                  ArrayList additionalBusTests = new ArrayList();
                  // Firmware below 4.07 gets OG_CAN, plus CAN_29_REG when the code is 9 or 7. From
                  // 4.07 the first list holds two variants and the second four.
                  if (!(((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.08D) && !(((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07D)) {
                     busTests.add(CanBusVariant.OG_CAN);
                     if (is29Bit) {
                        additionalBusTests.add(CanBusVariant.CAN_29_REG);
                     }
                  } else {
                     busTests.add(CanBusVariant.OG_CAN);
                     busTests.add(CanBusVariant.CAN_IHS_11);
                     additionalBusTests.add(CanBusVariant.CAN_29_REG);
                     additionalBusTests.add(CanBusVariant.CAN_B);
                     additionalBusTests.add(CanBusVariant.CH_CAN);
                     additionalBusTests.add(CanBusVariant.CAN_IHS_29);
                  }

                  if (is29Bit) {
                     // Echo-on is sent and headersEnabled set before the variants. Each variant
                     // sets currentCanVariant so createHandler filters modules, and CAN_B, CH_CAN
                     // and CAN_IHS_29 first send their own protocol or pin command.
                     String command = AdapterCommands.getEchoOnCommand();
                     ((ObdAdapter)getActiveSession()).isOkResponse(command);
                     headersEnabled = true;
                     for (CanBusVariant testBus : (ArrayList<CanBusVariant>)additionalBusTests) {
                        currentCanVariant = testBus;
                        if (testBus == CanBusVariant.CAN_B) {
                           ((ObdAdapter)getActiveSession()).isOkResponse("LMSP<");
                        } else if (testBus == CanBusVariant.CH_CAN) {
                           command = AdapterCommands.useAtPrefix ? "ATSP7" : "LMSP7";
                           ((ObdAdapter)getActiveSession()).isOkResponse(command);
                           Object[] args = new Object[]{"LMSM", "CD"};
                           command = String.format(Locale.US, "%s%s", args);
                           ((ObdAdapter)getActiveSession()).isOkResponse(command);
                        } else if (testBus == CanBusVariant.CAN_IHS_29) {
                           ((ObdAdapter)getActiveSession()).isOkResponse("LMSP=");
                        }

                        ArrayList results = this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN);
                        // Modules read on CAN_B get a CAN_B_FLAG entry, with extraData created
                        // when missing.
                        if (testBus == CanBusVariant.CAN_B) {
                           for (EnhancedData e : (ArrayList<EnhancedData>)results) {
                              if (e.extraData == null) {
                                 e.extraData = new HashMap();
                              }

                              e.extraData.put("CAN_B_FLAG", "YuP!");
                           }
                        }

                        busModules.addAll(results);
                     }

                     // After all variants, protocol-select 7 is sent.
                     command = AdapterCommands.useAtPrefix ? "ATSP7" : "LMSP7";
                     ((ObdAdapter)getActiveSession()).isOkResponse(command);
                  } else {
                     // On other codes, OG_CAN is read as is, and CAN_IHS_11 is read after LMSP=.
                     this.enablePrintResponses();
                     for (CanBusVariant testBus : (ArrayList<CanBusVariant>)busTests) {
                        currentCanVariant = testBus;
                        if (testBus == CanBusVariant.CAN_IHS_11) {
                           ((ObdAdapter)getActiveSession()).isOkResponse("LMSP=");
                        }

                        busModules.addAll(this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN));
                     }
                  }
               } else {
                  busModules = this.loadModulesOnBus(useFilterFlag, currentProtocol);
               }

               // Volkswagen CAN gets a second pass over TP2 modules. The pass flags switch so
               // createHandler sends the second-pass identifier and builds Tp2Connection with
               // true.
               if (this.vehicleMake.equals(Manufacturer.VOLKSWAGEN) && currentProtocol == ObdProtocolType.CAN) {
                  this.vwIdentifierSent = false;
                  this.vwFirstPass = false;
                  this.vwSecondPass = true;
                  // second pass over the TP2 modules that did not answer the first pass
                  ArrayList tp2Modules = new ArrayList();
                  for (EnhancedData module : (EnhancedData[])this.modulesByBus.get(ObdProtocolType.CAN)) {
                     if (!busModules.contains(module)) {
                        if (useFilterFlag && !module.commonModule) {
                           continue;
                        }

                        if (module.extraData != null && module.extraData.get("TP2") != null && !((String)module.extraData.get("TP2")).isEmpty()) {
                           tp2Modules.add(module);
                           continue;
                        }
                     }

                     // countTotalModules doubled VW CAN, so each module that will not be read
                     // again drops its second share: those already in busModules and those without
                     // a TP2 value. Filtered-out modules skip the decrement. Example: 10 modules
                     // count as 21, and 3 unanswered TP2 modules plus 7 others leave 14.
                     --this.totalModuleCount;
                  }

                  // The CAN entry of modulesByBus is replaced by the TP2 subset for the second
                  // read, and those results merge into busModules by ids and acronym.
                  this.modulesByBus.put(ObdProtocolType.CAN, tp2Modules.toArray(new EnhancedData[tp2Modules.size()]));
                  for (EnhancedData moduleScan : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, ObdProtocolType.CAN)) {
                     EnhancedData e = findMatchingModule(moduleScan.requestId, moduleScan.responseId, moduleScan.acronym, busModules);
                     if (e == null) {
                        busModules.add(moduleScan);
                     } else {
                        mergeModuleData(e, moduleScan);
                     }
                  }

                  // The flags return to first-pass values before the next bus or scan.
                  this.vwIdentifierSent = false;
                  this.vwFirstPass = true;
                  this.vwSecondPass = false;
               }

               scanResults.addAll(busModules);
            }
         }

         return scanResults;
      }
   }

   /**
    * Sets extendedCanActive, then sends the header 750, flow control 758 and LMCD1. The commands
    * go out on every call, with no guard flag.
    */
   public final void setupExtendedCan() {
      logInfo("Performing extended CAN Setup");
      this.extendedCanActive = true;
      Object[] args = new Object[]{AdapterCommands.getHeaderSetCommand(), "750"};
      String command = String.format(Locale.US, "%s%s", args);
      ((ObdAdapter)getActiveSession()).isOkResponse(command);
      args = new Object[]{AdapterCommands.getFlowControlCommand(), "758"};
      command = String.format(Locale.US, "%s%s", args);
      ((ObdAdapter)getActiveSession()).isOkResponse(command);
      ((ObdAdapter)getActiveSession()).isOkResponse("LMCD1");
   }

   /**
    * Sends ATRP1 or LMRP1, as useAtPrefix chooses, only while printResponsesRequested is false.
    */
   public final void enablePrintResponses() {
      if (!this.printResponsesRequested) {
         String headerPrintCommand = AdapterCommands.useAtPrefix ? "ATRP1" : "LMRP1";
         ((ObdAdapter)getActiveSession()).isOkResponse(headerPrintCommand);
         this.printResponsesRequested = true;
      }

   }

   /**
    * The second pass runs only when the last handler built in the first pass is BmwKbusDtcReader.
    * bmwFilterActive is on only during that pass.
    */
   public final ArrayList scanBus(boolean useFilterFlag, ObdProtocolType protocol) {
      ArrayList busModules = this.loadModulesOnBus(useFilterFlag, protocol);
      // BMW K-line modules get a second pass with the filtered reader
      if (this.currentHandler != null && this.currentHandler.getClass().equals(BmwKbusDtcReader.class)) {
         this.bmwFilterActive = true;
         // The second load walks the same modules array. Its results merge into the first pass's
         // list by ids and acronym, so a module seen twice keeps one entry with codes from both.
         for (EnhancedData moduleScan : (ArrayList<EnhancedData>)this.loadModulesOnBus(useFilterFlag, protocol)) {
            EnhancedData e = findMatchingModule(moduleScan.requestId, moduleScan.responseId, moduleScan.acronym, busModules);
            if (e == null) {
               busModules.add(moduleScan);
            } else {
               mergeModuleData(e, moduleScan);
            }
         }

         // Cleared after the second pass so later BMW K-line modules get the K-bus reader again.
         this.bmwFilterActive = false;
      }

      return busModules;
   }

   /**
    * Merges moduleScan's codes into savedModule's parallel codes, statuses and descriptions lists.
    * A scanned code is appended with its status and description when savedModule lacks it or when
    * the status at its first occurrence differs. Example: saved P0100/active plus scanned
    * P0100/active and P0200/pending adds only P0200/pending. All six lists must be non-null and
    * aligned by index.
    */
   public static void mergeModuleData(EnhancedData savedModule, EnhancedData moduleScan) {
      ArrayList unified = new ArrayList(savedModule.codes);
      ArrayList unifiedStatus = new ArrayList(savedModule.statuses);
      ArrayList unifiedDescriptions = new ArrayList(savedModule.descriptions);
      ArrayList scanned = new ArrayList(moduleScan.codes);
      ArrayList scannedStatus = new ArrayList(moduleScan.statuses);
      ArrayList scannedDescriptions = new ArrayList(moduleScan.descriptions);
      for (String code : (ArrayList<String>)scanned) {
         int position = scanned.indexOf(code);
         if (!unified.contains(code) || !((String)unifiedStatus.get(unified.indexOf(code))).equals(scannedStatus.get(position))) {
            unified.add(code);
            unifiedStatus.add((String)scannedStatus.get(position));
            unifiedDescriptions.add((String)scannedDescriptions.get(position));
         }
      }

      // New lists are assigned to savedModule, while moduleScan's lists are only read.
      savedModule.codes = unified;
      savedModule.statuses = unifiedStatus;
      savedModule.descriptions = unifiedDescriptions;
   }

   /**
    * Linear search that returns the first module whose request id, response id and acronym all
    * equal the given values, or null when none does or the list is empty.
    */
   public static EnhancedData findMatchingModule(String requestId, String responseId, String acronym, ArrayList modules) {
      for (EnhancedData module : (ArrayList<EnhancedData>)modules) {
         if (module.requestId.equals(requestId) && module.responseId.equals(responseId) && module.acronym.equals(acronym)) {
            return module;
         }
      }

      return null;
   }

   /**
    * Reads every eligible module on one bus. For each it builds a handler with createHandler,
    * advances progress and runs readCodes. It collects a new EnhancedData carrying the adapter's
    * codeRoute for each module with codes, and records no-code modules at status level 4 in
    * skippedModules. modulesByBus must hold an array for protocol, and isPerformFilter must not be
    * null because it is unboxed.
    */
   public final ArrayList loadModulesOnBus(Boolean isPerformFilter, ObdProtocolType protocol) {
      ArrayList scanResults = new ArrayList();
      // This first pass over the array only logs what is about to be read.
      EnhancedData[] modulesToScan = (EnhancedData[])this.modulesByBus.get(protocol);
      FileLogger.logDebug("ON BUS " + protocol.name() + " LOADED FOLLOWING:::");
      for (EnhancedData module : modulesToScan) {
         FileLogger.logDebug("MODULE: " + module.acronym + " :: " + module.description);
      }

      try {
         EnhancedData[] modulesToScanX = (EnhancedData[])this.modulesByBus.get(protocol);
         int moduleCount = modulesToScanX.length;
         EnhancedData mitsuABSBestModule = null;
         int mitusbishiABSCount = 0;

         for (int index = 0; index < moduleCount; ++index) {
            EnhancedData module = modulesToScanX[index];
            // The connection is checked before every module. The ProtocolException is caught at
            // the end of this method, which then returns what was collected so far.
            if (!((ObdAdapter)this.connection).bluetooth.connected) {
               FileLogger.logError("Vehicle disconnected!", null);
               throw new ProtocolException();
            }

            String description = module.description;
            if (description == null) {
               FileLogger.logError("NO DESCRIPTION ON MODULE: " + module.acronym + " REQ ID: " + module.requestId, null);
            } else if (!description.contains("Permanent Code") && !module.description.contains("Confirmed Code") && !module.description.contains("Pending Code")) {
               // With the filter on, only common modules are read, except Mercedes CAN modules,
               // which are always read.
               if (!isPerformFilter || isPerformFilter && module.commonModule || protocol.equals(ObdProtocolType.CAN) && this.vehicleMake.equals(Manufacturer.MERCEDES)) {
                  // The handler is stored even when null, so scanBus sees whatever the last module
                  // produced.
                  this.currentHandler = this.createHandler(this.vehicleMake, module);
                  // Progress counts every module handed to createHandler, including rejected ones,
                  // before it is read. Example: the 3rd module of 12 gives 3/12 = 0.25, reported
                  // as 25.0.
                  if (this.totalModuleCount > 0 && this.progressListener != null) {
                     float percentDone = (float)(++this.scannedModuleCount) / (float)this.totalModuleCount;
                     ((ScanResultReporter)this.progressListener).controller.progressHandler.progressListener.onProgressUpdate(percentDone * 100.0F);
                  }

                  if (this.currentHandler != null) {
                     Object[] args = new Object[]{this.currentHandler.store.description, protocol};
                     String line = String.format(Locale.US, "Loaded: %s on %s", args);
                     logInfo(line);
                     // Code lists are reset and codeRoute cleared before reading, so the results
                     // and the route copied below come from this read alone.
                     module.codes = new ArrayList();
                     module.statuses = new ArrayList();
                     module.descriptions = new ArrayList();

                     ((ObdAdapter)this.connection).codeRoute = null;
                     boolean needsRetry = true;
                     // The loop update clears needsRetry after the first call, so readCodes runs
                     // once per module.
                     for (int attempt = 0; attempt < 3 && needsRetry; ++attempt, needsRetry = false) {
                        this.currentHandler.readCodes();
                     }

                     // Mitsubishi K-line ABS answers three times; keep the one with codes and the highest mitsu_pos
                     if (this.currentHandler instanceof MitsubishiDtcScan && module.requestId.equals("04")) {
                        ++mitusbishiABSCount;
                        logInfo("Scanned Mitsu-KLine ABS #: " + mitusbishiABSCount);
                        // mitsu_pos is parsed as an integer from extraData, so each ABS module
                        // needs that entry. Before the third ABS module, or at it when none had
                        // codes, the loop moves on without adding anything.
                        if (module.codes.size() > 0 && (mitsuABSBestModule == null || Integer.parseInt((String)mitsuABSBestModule.extraData.get("mitsu_pos")) < Integer.parseInt((String)module.extraData.get("mitsu_pos")))) {
                           mitsuABSBestModule = module;
                        }

                        if (mitusbishiABSCount != 3 || mitsuABSBestModule == null) {
                           continue;
                        }

                        // At the third ABS module the best one takes the current module's place,
                        // so only it can be added below.
                        module = mitsuABSBestModule;
                     }

                     if (module.codes.size() > 0) {
                        // The new EnhancedData carries the route, and only it goes into the
                        // results.
                        EnhancedData moduleWithCodes = new EnhancedData(module);
                        moduleWithCodes.route = ((ObdAdapter)this.connection).codeRoute;
                        scanResults.add(moduleWithCodes);
                        Object[] argszDebug = new Object[]{module.description, module.protocol.name()};
                        String resultString = String.format(Locale.US, "FOUND CODES ON %s %s", argszDebug);
                        logInfo(resultString);
                     } else if (this.currentHandler.statusLevel == 4) {
                        EnhancedData copyModule = new EnhancedData(module);
                        if (Collections2.filter(this.skippedModules, new SameCodeFilter(copyModule)).isEmpty()) {
                           this.skippedModules.add(copyModule);
                        }
                     }
                  }
               }
            }
         }
      } catch (ProtocolException e) {
         FileLogger.logError("Sensor is disconnected!", null);
      }

      return scanResults;
   }

   /**
    * Moves the adapter to the code getProtocolCode gives for the bus and records it in
    * currentProtocol. Code 0 means no mapping and leaves everything unchanged.
    */
   public final void switchProtocol(ObdProtocolType moduleProtocol) {
      int newProtocolIndex = this.getProtocolCode(moduleProtocol);
      if (newProtocolIndex == 0) {
         logError("Bus has already been changed.");
      } else {
         try {
            // GM on code 2 sends the protocol command and a 7FF monitor mask instead of a select
            // command, yet still records the new code. Other cases send the prefix plus the code,
            // e.g. ISO gives "ATSP5" or "LMSP5".
            if (this.vehicleMake == Manufacturer.GM && this.currentProtocol == 2) {
               String command = AdapterCommands.getProtocolCommand();
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
               command = AdapterCommands.getMonitorCommand().concat("7FF");
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
            } else {
               String command = (AdapterCommands.useAtPrefix ? "ATSP" : "LMSP") + newProtocolIndex;
               ((ObdAdapter)getActiveSession()).isOkResponse(command);
            }

            this.currentProtocol = newProtocolIndex;
         } catch (Exception e) {
            logError("Error getting current protocol");
            logError("Switching to bus ".concat(ObdProtocolNames.protocolName(newProtocolIndex)));
            // After an exception currentProtocol is 0, so later checks against 3, 4, 5, 7 or 9 all
            // fail.
            this.currentProtocol = 0;
         }

      }
   }

   /**
    * With the filter on, this keeps Mercedes CAN modules common or not, matching the
    * rule in loadModulesOnBus. The result feeds totalModuleCount, the progress denominator.
    */
   public final int countTotalModules(boolean isPerformFilter) {
      Manufacturer vendor = this.vehicleMake;
      int currentBus = this.currentProtocol;
      HashMap allModules = this.modulesByBus;
      HashMap modulesToCheck = new HashMap();
      if (isPerformFilter) {
         for (ObdProtocolType protocol : (Set<ObdProtocolType>)allModules.keySet()) {
            ArrayList filteredModules = new ArrayList();
            for (EnhancedData module : (EnhancedData[])allModules.get(protocol)) {
               if (module.commonModule || protocol == ObdProtocolType.CAN && vendor.equals(Manufacturer.MERCEDES)) {
                  filteredModules.add(module);
               }
            }

            modulesToCheck.put(protocol, filteredModules.toArray(new EnhancedData[filteredModules.size()]));
         }
      } else {
         modulesToCheck = allModules;
      }

      // buses that are read in several passes count their modules once per pass
      int tempCount = 1;
      for (ObdProtocolType protocol : (Set<ObdProtocolType>)modulesToCheck.keySet()) {
         if (vendor.equals(Manufacturer.VOLKSWAGEN) && protocol == ObdProtocolType.CAN) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
         } else if (vendor.equals(Manufacturer.MAZDA) && protocol == ObdProtocolType.CAN && DeviceVersionCheck.isVersionAtLeast4()) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
         } else if (vendor.equals(Manufacturer.GM) && protocol == ObdProtocolType.CAN && DeviceVersionCheck.isVersionAtLeast4()) {
            // GM CAN on firmware 4 or later counts three per module.
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 3;
         } else if (vendor.equals(Manufacturer.CHRYSLER) && protocol == ObdProtocolType.CAN) {
            // Chrysler CAN counts one per module before firmware 4, two on most codes, and four
            // when currentProtocol is 9 or 7 at call time.
            if (!DeviceVersionCheck.isVersionAtLeast4()) {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length;
            } else if (currentBus != 9 && currentBus != 7) {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
            } else {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 4;
            }
         } else if (vendor.equals(Manufacturer.FORD) && protocol == ObdProtocolType.CAN && DeviceVersionCheck.isVersionAtLeast4()) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
         } else if (vendor.equals(Manufacturer.TOYOTA) && protocol == ObdProtocolType.CAN) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
         } else if (vendor.equals(Manufacturer.MAZDA) && protocol == ObdProtocolType.CAN && DeviceVersionCheck.isVersionAtLeast4()) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
         } else if (vendor.equals(Manufacturer.BMW) && protocol == ObdProtocolType.ISO) {
            // BMW ISO counts two per module, plus two more from firmware 4.02.
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
            if (((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.02D) {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
            }
         } else if (vendor.equals(Manufacturer.HYUNDAI) && protocol == ObdProtocolType.ISO) {
            // Hyundai ISO counts four per module.
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 4;
         } else if (vendor.equals(Manufacturer.MERCEDES) && (protocol == ObdProtocolType.ISO || protocol == ObdProtocolType.MBISO)) {
            // Mercedes ISO or MBISO counts five per module.
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 5;
         } else if (vendor.equals(Manufacturer.HONDA) && protocol == ObdProtocolType.ISO && ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.02D && allModules.size() == 1) {
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length;
            for (EnhancedData module : (EnhancedData[])modulesToCheck.get(protocol)) {
               if (module.extraData.containsKey("isDIAGH")) {
                  ++tempCount;
               }
            }
         } else if (vendor.equals(Manufacturer.SUBARU)) {
            // Subaru counts two per module on CAN and ISO, and nothing for its other buses.
            if (protocol == ObdProtocolType.CAN) {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
            } else if (protocol == ObdProtocolType.ISO) {
               tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length * 2;
            }
         } else {
            // Every other vendor and bus counts one per module.
            tempCount += ((EnhancedData[])modulesToCheck.get(protocol)).length;
         }
      }

      Object[] args = new Object[]{tempCount};
      String line = String.format(Locale.US, "Total Modules to performScan is: %s", args);
      FileLogger.logDebug(line);
      return tempCount;
   }

   /**
    * Parses the module files named by moduleConfig.files[0] to files[2] from the assets, each
    * decrypted and parsed as CAN for vehicleMake and currentProtocol, and returns all modules in
    * file order. files must hold at least three names. A file that fails to open or parse is
    * logged and skipped, and the others still load.
    */
   public final ArrayList loadModulesFromFiles(ModuleConfig moduleConfig) {
      ArrayList results = new ArrayList();

      for (int i = 0; i < 3; ++i) {
         ArrayList readModules = null;
         try {
            InputStream ecuStream = VehicleScanner.context.getAssets().open(moduleConfig.files[i]);
            ModuleXmlParser canParser = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(ecuStream), ObdProtocolType.CAN, null, this.vehicleMake, this.currentProtocol);
            readModules = canParser.parseModules();
         } catch (IOException | XmlPullParserException e) {
            FileLogger.logError(e.getMessage(), null);
         }

         if (readModules != null) {
            results.addAll(readModules);
         }
      }

      return results;
   }
}
