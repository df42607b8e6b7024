/*
 * Reads trouble codes from one K-Line module through the active adapter session, trying two
 * request sequences in turn. The first sets headers and interface format, may match the module
 * variant via 3C00, then reads with A1 and parses E1 lines itself. Only when that yields no codes
 * does the second run: it matches the variant via 1A87 or 1A86 and reads with 1802FF00 or 1800FF00
 * through parseMercedesCodes. Found codes then get descriptions and a protocol marker in
 * store.extraData, and syncResults runs on every path.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class KwpDtcReader extends DtcResponseParser {
    /**
     * Static, so every reader shares it: the first readCodes call clears it and waits 5 seconds,
     * and later calls skip the wait unless other code sets it back to true.
     */
    public static boolean klineDelayPending = true;

    public static final int[] timingLevels = new int[]{13, 12, 11, 9, 7};

    /**
     * Holds a variant ID that was read but matched no MBVARIANTS entry, or NOTAVAILABLE when none
     * could be read; it stays null when a variant matched or there is no MBVARIANTS list, and the
     * second sequence does not clear it.
     */
    public String decodedId = null;

    public KwpDtcReader(final EnhancedData aDtcStore) {
        super(aDtcStore);
    }

    @Override
    public final boolean readCodes() {
        if (klineDelayPending) {
            klineDelayPending = false;
            LogUtil.logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepMillis(5000);
        }

        String rId = store.requestId;
        // Drops a leading dollar sign only when more than one character follows: $10 becomes 10,
        // while $1 stays as it is.
        if (rId.startsWith("$") && rId.length() > 2) {
            rId = rId.substring(1);
        }

        String cmd;
        String t;
        boolean detected = false;
        LogUtil.logDebug(String.format(Locale.US, "KWFB read: %s: %s", store.description, store.requestId));

        // Each setup command must answer OK before the next is sent; if any fails, the whole first
        // sequence is skipped, including the timeout reset and the LMP1 14 cleanup, and detected
        // stays false.
        cmd = AdapterCommands.getHeadersOnCommand();
        if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
            // With rId 10 this is the header-set command followed by 8110F3; the 82 and 84 headers
            // below follow the same pattern.
            cmd = String.format(Locale.US, "%s81%sF3", AdapterCommands.getHeaderSetCommand(), rId);
            if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
                cmd = AdapterCommands.getInterfaceFormatCommand();
                if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
                    cmd = String.format(Locale.US, "%s0A", "LMP1");
                    if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
                        ((ObdAdapter) LogUtil.getActiveSession()).bluetooth.replyTimeoutSeconds = 30;
                        // Without an MBVARIANTS list no variant lookup happens and decodedId is
                        // left untouched.
                        ArrayList<EnhancedData> variants = (ArrayList<EnhancedData>) store.dataMap.get("MBVARIANTS");
                        if (variants != null) {
                            cmd = String.format(Locale.US, "%s82%sF3", AdapterCommands.getHeaderSetCommand(), rId);
                            t = this.queryCommand(cmd);
                            cmd = "3C00";
                            t = this.queryCommand(cmd);
                            String variantId = DtcResponseParser.extractPayload("3C00", t);
                            LogUtil.logInfo("Variant ID: " + variantId);
                            boolean found = false;
                            if (variantId != null && !variantId.isEmpty()) {
                                for (final EnhancedData variant : variants) {
                                    String keys = (String) variant.extraData.get("MBDIAGKEYS");
                                    LogUtil.logInfo(String.format(Locale.US, "Variant IDs for module %s: %s", variant.acronym, keys));
                                    // A substring test on the key string, so the first variant in
                                    // list order whose MBDIAGKEYS contains the ID wins.
                                    if (keys.contains(variantId)) {
                                        found = true;
                                        LogUtil.logInfo(String.format(Locale.US, "Variant found in %s: %s", variant.description, variant.acronym));
                                        // Copies the matched variant's identity into the store, so
                                        // the description lookup at the end uses that variant's
                                        // DTC_KEY.
                                        store.description = variant.description; store.acronym = variant.acronym; store.extraData = variant.extraData; store.dataMap.put("DTC_KEY", variant.dataMap.get("DTC_KEY"));
                                        break;
                                    }
                                }
                                if (!found) {
                                    decodedId = variantId;
                                }
                            }
                            else {
                                decodedId = "NOTAVAILABLE";
                            }

                        }

                        cmd = String.format(Locale.US, "%s81%sF3", AdapterCommands.getHeaderSetCommand(), rId);
                        t = this.queryCommand(cmd);
                        cmd = "A1";
                        t = this.queryCommand(cmd);
                        if (!t.contains("NO DATA") && !t.equals("") && !t.contains("NO DATA")) {
                            // A reply with a 7F byte after up to three leading bytes marks a
                            // KWP2000 negative response; it is logged as a NAK and not parsed.
                            if (!RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", t)) {
                                t = t.replace(">", "");

                                int lowDtc, highDtc;
                                String status = "";
                                // Each carriage-return line is parsed on its own; the prompt was
                                // stripped first so it cannot end up in a token.
                                for (String s : t.split("\r")) {
                                    if (!s.equals("")) {
                                        String[] aOnBoardFreezeResponseI = s.split(" ");
                                        // Lines with fewer than seven space-separated tokens, or
                                        // with a fourth token other than E1, are skipped; tokens
                                        // five to seven are high byte, low byte and status.
                                        if (aOnBoardFreezeResponseI != null && aOnBoardFreezeResponseI.length >= 7) {
                                            if (aOnBoardFreezeResponseI[3].equals("E1")) {
                                                String sResCode_High = aOnBoardFreezeResponseI[4];
                                                String sResCode_Low = aOnBoardFreezeResponseI[5];
                                                int sResCode_Stat = Integer.parseInt(aOnBoardFreezeResponseI[6], 16);
                                                // status lives outside the loop, so a status byte
                                                // other than 10, 01 or 11 reuses the previous line's
                                                // status, or the empty string on the first line.
                                                if (sResCode_Stat == 0x10) {
                                                    status = "STORED";
                                                } else if (sResCode_Stat == 01) {
                                                    status = "CURRENT";
                                                } else if (sResCode_Stat == 0x11) {
                                                    status = "STORED/CURRENT";
                                                }
                                                // FF FF ends the whole loop, so any lines after it
                                                // are ignored.
                                                if (sResCode_Low.equals("FF") && sResCode_High.equals("FF")) {
                                                    LogUtil.logInfo("MERCEDES: Read codes complete, FF received");
                                                    break;
                                                }
                                                highDtc = Integer.parseInt(sResCode_High, 16);
                                                lowDtc = Integer.parseInt(sResCode_Low, 16);
                                                String code = ObdUtils.toDtcCode(highDtc, lowDtc);
                                                // A code rendered as P0000 is dropped together with
                                                // its status, so codes and statuses stay the same
                                                // length.
                                                if (!code.equals("P0000")) {
                                                    this.codes.add(code);
                                                    this.statuses.add(status);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (this.codes.size() > 0) {
                                    detected = true;
                                }
                            } else {
                                LogUtil.logInfo("Received NAK!");
                            }
                        }
                        ((ObdAdapter) LogUtil.getActiveSession()).bluetooth.replyTimeoutSeconds = 3;
                        // Runs whatever the A1 read returned; headers are switched off only when
                        // LMP1 14 answers OK.
                        cmd = String.format(Locale.US, "%s14", "LMP1");
                        if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
                            cmd = AdapterCommands.getHeadersOffCommand();
                            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);
                        }
                    }
                }
            }
        }
        if (detected) {
            LogUtil.logInfo(String.format(Locale.US, "KWFB: found %s codes", this.codes.size()));
        }


        // Runs only when the first sequence found no codes, whether setup failed, the reply was NO
        // DATA or a NAK, or no line held a valid code.
        if (!detected) {
            LogUtil.logInfo(String.format(Locale.US, "KLine KWP: %s module", this.store.description));

            // korekcja ID
            rId = store.requestId;
            if (rId.startsWith("$") && rId.length() > 2) {
                rId = rId.substring(1);
            }

            ArrayList<EnhancedData> variants = (ArrayList<EnhancedData>) store.dataMap.get("MBVARIANTS");
            if (variants != null) {
                cmd = String.format(Locale.US, "%s82%sF3", AdapterCommands.getHeaderSetCommand(), rId);
                t = this.queryCommand(cmd);
                // 1A86 is tried only when 1A87 yields no payload; the variant matching that
                // follows works as in the first sequence.
                cmd = "1A87";
                t = this.queryCommand(cmd);
                String variantId = DtcResponseParser.extractPayload("1A87", t);
                if (variantId == null || variantId.isEmpty()) {
                    cmd = "1A86";
                    t = this.queryCommand(cmd);
                    variantId = DtcResponseParser.extractPayload("1A86", t);
                }
                LogUtil.logInfo("Variant ID: " + variantId);
                boolean found = false;
                if (variantId != null && !variantId.isEmpty()) {
                    for (final EnhancedData variant : variants) {
                        String keys = (String) variant.extraData.get("MBDIAGKEYS");
                        LogUtil.logInfo(String.format(Locale.US, "Variant IDs for module %s: %s", variant.acronym, keys));
                        if (keys.contains(variantId)) {
                            found = true;
                            LogUtil.logInfo(String.format(Locale.US, "Variant found in %s: %s", variant.description, variant.acronym));
                            store.description = variant.description; store.acronym = variant.acronym; store.extraData = variant.extraData; store.dataMap.put("DTC_KEY", variant.dataMap.get("DTC_KEY"));
                            break;
                        }
                    }
                    if (!found) {
                        decodedId = variantId;
                    }
                }
                else {
                    decodedId = "NOTAVAILABLE";
                }
            }

            // The answer to this header change is not checked; the read goes ahead either way.
            cmd = String.format(Locale.US, "%s84%sF3", AdapterCommands.getHeaderSetCommand(), rId);
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);
            cmd = "1802FF00";
            t = this.queryCommand(cmd);
            LogUtil.logDebug(String.format(Locale.US, "MERCEDES: KWP Read Response: %s", t));
            // NO DATA, or a negative reply with 12 in the code position, triggers one retry with
            // 1800FF00, whose reply replaces the first.
            if (t.contains("NO DATA") ||
                RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", t)) {
                cmd = "1800FF00"; // trying alternative method
                t = this.queryCommand(cmd);
            }
            // An empty reply, NO DATA or any negative reply leaves detected false; only other
            // replies are tokenized and handed to parseMercedesCodes.
            if (t.contains("NO DATA") || t.equals("") ||
                RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", t)) {
                // nothing to do, NO DATA or not supported or unknown error
            } else {
                ArrayList<String> tokens = DtcResponseParser.tokenize(t);
                String[] codesArray = tokens.toArray(new String[tokens.size()]);
                detected = parseMercedesCodes(codesArray);
            }
            // Reports a variant ID that was read but not matched through the error log, with the
            // module ids and the VIN; the Throwable only carries the message text.
            if (this.decodedId != null && !this.decodedId.equals("NOTAVAILABLE") && !t.contains("NO DATA")) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(Locale.US, "request_id : %s ", store.requestId == null ? "" : store.requestId));
                sb.append(String.format(Locale.US, "response_id: %s ", store.responseId == null ? "" : store.responseId));
                sb.append("protocol: KWP_KLINE ");
                sb.append(String.format(Locale.US, "decodedId: %s ", this.decodedId));
                sb.append(String.format(Locale.US, "vin: %s", ((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getVin()));
                Throwable warning = new Throwable(sb.toString());
                FileLogger.logError(warning.getMessage(), null);
            }
            // store receives these same list objects, so descriptions added below also show up in
            // store.descriptions.
            this.store.codes = this.codes;
            this.store.statuses = this.statuses;
            this.store.descriptions = this.descriptions;

            if (detected) {
                LogUtil.logInfo(String.format(Locale.US, "KDP2000: found %s codes", this.codes.size()));
            }
        }

        if (detected) {
            // DTC_KEY may have been replaced by a matched variant above; when it is missing, every
            // code falls back to the generic description.
            StringOverrides ds = (StringOverrides) store.dataMap.get("DTC_KEY");
            for (int iCd = 0; iCd < codes.size(); iCd++) {
                String code = (String) codes.get(iCd);
                // Adds at most one empty status per pass while statuses lag behind codes, so 3
                // codes with no statuses end with 3 empty statuses.
                if (this.codes.size() > this.statuses.size()) { //jesli nie ma statusu to dodaj pusty
                    this.statuses.add("");
                }
                // Hyphens are removed only for the lookup; the codes list keeps them.
                code = code.replace("-", "");
                String description = ds != null ? ds.resolveOverride(code) : null;
                if (description != null) {
                    this.descriptions.add(description);
                } else {
                    this.descriptions.add(ObdUtils.getDtcDescription(code));
                }
            }
            // Reuses the store's map when there is one, so RESPONSE_PIN_COMMAND is added beside
            // the map's existing entries.
            HashMap<String, String> extraDataMap = store.extraData == null ? new HashMap<String, String>() : store.extraData;
            // Protocol state in hex followed by 0, then upper-cased: a value of 6 gives 60, and 12
            // gives C0.
            String sProtoState = Integer.toHexString(((ObdAdapter) LogUtil.getActiveSession()).protocolState.value) + Integer.toHexString(0);
            sProtoState = sProtoState.toUpperCase(Locale.US);
            if (detected) {
                extraDataMap.put("RESPONSE_PIN_COMMAND", sProtoState);
            }
            store.extraData = extraDataMap;
        }

        // Runs on every path, including when nothing was found; the result is true only when the
        // codes list is non-empty.
        this.syncResults();
        return (codes.size() > 0);
    }
}
