/*
 * Configures and runs Subaru module discovery. load sets the shared KlineDtcReader.canPerform4800
 * flag from the adapter version value, then initialize picks bus types and asset files from
 * defaultType before loadAssetFiles runs. readEntries walks each bus in parsedTables. On ISO it
 * can run a 4800 scan between two LMKB commands and then scans again normally; on CAN it scans
 * standard modules and then extended ones. Static flags on this class, ModuleScanManager and
 * AssetXmlLoader carry adapter and scan state between these steps.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public final class SubaruProtocol extends AssetXmlLoader {

    /**
     * Static; readEntries sets it false during the 4800 scan and true for the regular K-line scan.
     */
    public static boolean initializing;

    public SubaruProtocol() {
        make = Manufacturer.SUBARU;
    }

    @Override
    public final void initialize() {
        // A CAN default loads the CAN asset alongside the K-line one; any other default loads the
        // K-line asset only.
        if (defaultType == ObdProtocolType.CAN) { // can and kwp

            assetTypes = new ObdProtocolType[]{
                    ObdProtocolType.CAN,
                    ObdProtocolType.ISO
            };

            assetFiles = new String[] {
                    "Subaru_CAN.xml",
                    "Subaru_KLINE.xml"
            };
        } else { // just KWP
            assetTypes = new ObdProtocolType[] {
                    ObdProtocolType.ISO
            };

            assetFiles = new String[] {
                    "Subaru_KLINE.xml"
            };
        }
    }

    @Override
    public final void load() {
        // Version values of 4.07 or above enable the 4800 scan; 4.06, for example, leaves it off.
        KlineDtcReader.canPerform4800 = ((VehicleInfoAdapter)VehicleScanner.vehicleInfo).getRoundedValue() >= 4.07
                ? true
                : false;

        LogUtil.logDebug(String.format("Can Perform 4800: %b", KlineDtcReader.canPerform4800));

        initialize();
        loadAssetFiles();
    }

    @Override
    public final ArrayList readEntries(boolean subaruObscure) {
        // A fresh list on each call, so results from an earlier call are not carried over.
        entries = new ArrayList();

        for (ObdProtocolType thisBus : (Set<ObdProtocolType>) this.parsedTables.keySet()) {

            if (thisBus == ObdProtocolType.ISO) {
                // read all KWP devices on this bus
                ArrayList entries = this.entries;
                initializing = false;
                AssetXmlLoader.klineWaitPending = true;

                // The shared flags record which adapter commands are already in effect, so each
                // command is sent only when its flag shows it is needed.
                if (!ModuleScanManager.headersEnabled) {
                    ((ObdAdapter) VehicleScanner.connection).isOkResponse( AdapterCommands.getEchoOnCommand() );
                    ModuleScanManager.headersEnabled = true;
                }
                if( ModuleScanManager.multiResponseEnabled ) {
                    ((ObdAdapter) VehicleScanner.connection).isOkResponse( AdapterCommands.getHeadersOffCommand() );
                    ModuleScanManager.multiResponseEnabled = false;
                }

                // Stays empty when the 4800 scan is not supported, so only the regular results are
                // added.
                ArrayList newEntries = new ArrayList();
                if (KlineDtcReader.canPerform4800) {
                    // send 4800 init
                    String initCommandSix = String.format(Locale.US, "%s%s", "LMKB", "12C0");
                    ((ObdAdapter) VehicleScanner.connection).isOkResponse(initCommandSix);

                    // scan device on 4800
                    this.parser.modulesByBus = this.parsedTables;
                    // The parser must receive the parsed tables before each loadModulesOnBus call.
                    newEntries = this.parser.loadModulesOnBus(subaruObscure, thisBus);

                    // switch back after the 4800 scan
                    String initCommandSeven = String.format(Locale.US, "%s%s","LMKB", "28A0");
                    ((ObdAdapter) VehicleScanner.connection).isOkResponse(initCommandSeven);
                }

                // Re-arms the K-line wait before the regular scan of the same bus.
                initializing = true;
                AssetXmlLoader.klineWaitPending = true;

                if (!AssetXmlLoader.headersOnSent) {
                    ((ObdAdapter) VehicleScanner.connection).isOkResponse( AdapterCommands.getHeadersOnCommand() );
                    AssetXmlLoader.headersOnSent = true;
                }

                // read the rest
                this.parser.modulesByBus = this.parsedTables;
                ArrayList returnedEntries = this.parser.loadModulesOnBus(subaruObscure, thisBus);
                // The 4800 results come first, followed by the regular scan's results.
                newEntries.addAll(returnedEntries);

                entries.addAll(newEntries);
            } else if (thisBus == ObdProtocolType.CAN) {
                ArrayList entries = this.entries;

                this.parser.modulesByBus = this.parsedTables;
                ArrayList results = this.parser.loadModulesOnBus(subaruObscure, thisBus);

                LogUtil.logDebug("Switching to extended can modules");

                // repeat for extended CAN
                this.parser.setupExtendedCan();
                this.parser.modulesByBus = this.parsedTables;
                ArrayList extResults = this.parser.loadModulesOnBus(subaruObscure, thisBus);

                for (EnhancedData store : (ArrayList<EnhancedData>)extResults) {
                    // Extended entries get a *EX acronym suffix and an isExtCAN marker, with
                    // extraData created if absent, and are appended after the standard entries.
                    store.acronym += "*EX"; // add EX indicator
                    if (store.extraData == null)
                        store.extraData = new HashMap<String, String>();

                    // flag as extended
                    store.extraData.put("isExtCAN", "1");

                    // add to results
                    results.add(store);
                }
                entries.addAll(results);
            }
        }
        // The local lists alias this.entries, so the returned list holds every bus's results.
        return this.entries;
    }

}
