/*
 * Collects diagnostic trouble codes under three labels, CONFIRMED, PENDING and PERMANENT, by
 * sending adapter commands over connection and parsing the replies with TroubleCodeParser.
 * scanCodes sets a filter for each of eight fixed addresses in turn and requests each mode.
 * scanPendingCodes first asks the adapter which addresses answer a mode, then filters on those.
 * Both collect (code, label) pairs in a set, merge the labels per code with mergeByCode, and
 * append the results to the shared result object, which they also return.
 */
package com.sybedor;

import android.util.Pair;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class TroubleCodeScanner {
    /**
     * Shared across calls: each scan appends to its codes and statuses lists without clearing
     * them, so a second scan adds its entries after those of the first.
     */
    public final EnhancedData result = new EnhancedData();
    public final DeviceConnection connection;

    /**
     * The result's descriptive fields are set once here; scans only add codes and statuses.
     */
    public TroubleCodeScanner(DeviceConnection deviceConnection) {
        EnhancedData enhancedData = this.result;
        enhancedData.setDescriptionEmissions();
        enhancedData.setModuleEngine();
        enhancedData.setSourceEngine();
        enhancedData.setAcronymObd();
        this.connection = deviceConnection;
    }

    /**
     * Sends setup commands, then for each of three modes and eight filter addresses sends the mode
     * request up to three times, and returns the merged codes in result.
     */
    public final EnhancedData scanCodes() {
        String lmdReply = ((ObdAdapter) this.connection).sendCommand("LMD").response;
        String lmh1Reply = ((ObdAdapter) this.connection).sendCommand("LMH1").response;
        String lmx0Reply = ((ObdAdapter) this.connection).sendCommand("LMX0").response;
        String lmcmReply = ((ObdAdapter) this.connection).sendCommand("LMCM7FF").response;
        HashSet foundCodes = new HashSet();
        // The labels map to mode values 3, 7 and 10, which are sent as two hex digits: "03", "07"
        // and "0A".
        for (Map.Entry entry : Arrays.asList(new Map.Entry[]{new AbstractMap.SimpleEntry("CONFIRMED", 3), new AbstractMap.SimpleEntry("PENDING", 7), new AbstractMap.SimpleEntry("PERMANENT", 10)})) {
            // The filter argument is i + 8, so this sends "LMCF 7E8" through "LMCF 7EF": eight
            // filters per mode, 24 in all.
            for (int i = 2016; i <= 2023; i++) {
                DeviceConnection deviceConnection = this.connection;
                Object[] formatArgs = new Object[1];
                StringBuilder sb = new StringBuilder("LMCF ");
                formatArgs[0] = Integer.valueOf(i + 8);
                String filterCommand = sb.append(String.format("%03X", formatArgs)).toString();
                String filterReply = ((ObdAdapter) deviceConnection).sendCommand(filterCommand).response;
                // Each filter gets up to three tries. A null reply retries silently, a
                // ResponseFormatException is logged and retried, and the first reply that parses
                // ends the loop, even if it holds no codes.
                for (int attempt = 0; attempt < 3; attempt++) {

                    String responseStr;

                    responseStr = ((ObdAdapter) this.connection).sendCommand(String.format("%02X", entry.getValue())).response;
                    if (responseStr != null) {
                        try {
                            if (attempt > 0) {
                                ((LogDelegate) ReporterHolder.instance).getClass();
                                FileLogger.logDebug("Retrying -- attempt " + attempt);
                            }
                            Iterator it = new TroubleCodeParser(responseStr, (Integer) entry.getValue()).parseCodes().iterator();
                            while (it.hasNext()) {
                                // Pairs go into a set, so the same code with the same label
                                // reported from several addresses is kept once.
                                foundCodes.add(new Pair<String, String>((String) it.next(), (String) entry.getKey()));
                            }
                            break;
                        } catch (ResponseFormatException e) {
                            ((LogDelegate) ReporterHolder.instance).getClass();
                            FileLogger.logError("Error with response: " + e.getMessage(), null);
                        }
                    }
                }
            }
        }
        // LMD is sent again after all mode requests.
        String finalLmdReply = ((ObdAdapter) this.connection).sendCommand("LMD").response;
        // Each code ends up once, with its labels joined by "/".
        HashSet mergeByCode = mergeByCode(foundCodes);
        StringBuilder summary = new StringBuilder();
        Iterator summaryIterator = mergeByCode.iterator();
        while (summaryIterator.hasNext()) {
            Pair stringPair = (Pair) summaryIterator.next();
            // codes and statuses are filled in step, so a code and its joined labels share an
            // index. Their order follows HashSet iteration and is not fixed.
            this.result.codes.add((String) stringPair.first);
            this.result.statuses.add((String) stringPair.second);
            summary.append((String) stringPair.first).append(" : ").append((String) stringPair.second).append("\n");
        }
        ((LogDelegate) ReporterHolder.instance).getClass();
        FileLogger.logDebug(summary.toString().trim());
        return this.result;
    }

    /**
     * Works like scanCodes, but the addresses come from each mode's LMUAT reply. Throws
     * ResponseFormatException when the first command, LMDP, gets a null reply.
     */
    public final EnhancedData scanPendingCodes()
            throws ResponseFormatException {
        String protocolReply = ((ObdAdapter) this.connection).sendCommand("LMDP").response;
        if (protocolReply != null) {
            // Extended addressing is chosen when the reply contains the character 7 or 9 anywhere.
            // It changes which setup commands are sent and how many bytes form an address.
            boolean extendedAddressing = protocolReply.contains("7") || protocolReply.contains("9");
            String lmdReply = ((ObdAdapter) this.connection).sendCommand("LMD").response;
            if (extendedAddressing) {
                String lmspReply = ((ObdAdapter) this.connection).sendCommand("LMSP7").response;
            }
            String lmh1Reply = ((ObdAdapter) this.connection).sendCommand("LMH1").response;
            String lmx0Reply = ((ObdAdapter) this.connection).sendCommand("LMX0").response;
            HashSet foundCodes = new HashSet();
            Iterator it = Arrays.asList(new Map.Entry[]{
                    new AbstractMap.SimpleEntry<String, ModeSpec>("CONFIRMED", new ModeSpec(3, 2, "LMUAT")),
                    new AbstractMap.SimpleEntry<String, ModeSpec>("PENDING", new ModeSpec(7, 2, "LMUAT")),
                    new AbstractMap.SimpleEntry<String, ModeSpec>("PERMANENT", new ModeSpec(10, 2, "LMUAT"))
            }).iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ModeSpec spec = (ModeSpec) entry.getValue();
                // With digits 2 and value 3, the mode command is "03" and the address query "LMUAT
                // 03"; value 10 gives "0A" and "LMUAT 0A".
                String modeCommand = String.format("%0" + spec.digits + "X", spec.value);
                String addressCommand = spec.prefix + " " + String.format("%0" + spec.digits + "X", spec.value);
                String addressReply = ((ObdAdapter) this.connection).sendCommand(addressCommand).response;

                // A null address reply skips the mode entirely, so no codes are read for it.
                if (addressReply != null) {
                    if (!extendedAddressing) {
                        // LMCM7FF goes out per mode only without extended addressing; with
                        // extended addressing, LMSP7 is sent again below instead.
                        String lmcmReply = ((ObdAdapter) this.connection).sendCommand("LMCM7FF").response;
                    }
                    HashSet addresses = new HashSet();
                    // Each reply line is split on a carriage return, optionally preceded by a
                    // newline. The first byteCount tokens of a line are joined into one hex
                    // number.
                    for (String line : addressReply.split("\\n?\\r")) {
                        // Module addresses span four bytes with extended addressing, two otherwise
                        int byteCount = extendedAddressing ? 4 : 2;
                        String[] split = line.split(" ");
                        if (split.length >= byteCount) {
                            try {
                                StringBuilder sb = new StringBuilder();
                                for (int b = 0; b < byteCount; b++) {
                                    sb.append(split[b]);
                                }
                                // Example: "07 E8 ..." gives "07E8" = 2024. With four bytes, a
                                // value above Integer.MAX_VALUE, such as one whose first byte is
                                // 80 or higher, throws NumberFormatException, and that line is
                                // logged and skipped. Lines with too few tokens are ignored
                                // without a log.
                                Integer valueOf = Integer.valueOf(Integer.parseInt(sb.toString(), 16));
                                if (valueOf != null) {
                                    // addresses is a set, so an address that appears on several
                                    // lines is filtered once.
                                    addresses.add(valueOf);
                                }
                            } catch (NumberFormatException e) {
                                ((LogDelegate) ReporterHolder.instance).getClass();
                                FileLogger.logError("Error formatting number " + e.getMessage(), null);
                            }
                        }
                    }
                    StringBuilder addressText = new StringBuilder();
                    Iterator addressIterator = addresses.iterator();
                    while (addressIterator.hasNext()) {
                        // "%3X" pads to width three with spaces; this affects only the logged
                        // text.
                        addressText.append(String.format("%3X", (Integer) addressIterator.next())).append(" ");
                    }
                    ((LogDelegate) ReporterHolder.instance).getClass();

                    FileLogger.logDebug("LMUAT" + String.format("%0" + ((ModeSpec) entry.getValue()).digits + "X", ((ModeSpec) entry.getValue()).value) + " address: " + addressText.toString().trim());
                    if (extendedAddressing) {
                        String lmspReply = ((ObdAdapter) this.connection).sendCommand("LMSP7").response;
                    }
                    Iterator filterIterator = addresses.iterator();
                    while (filterIterator.hasNext()) {
                        Object[] formatArgs = new Object[1];
                        Integer num = (Integer) filterIterator.next();
                        DeviceConnection deviceConnection = this.connection;
                        StringBuilder filterBuilder = new StringBuilder("LMCF ");
                        formatArgs[0] = num;
                        // "%03X" pads to three hex digits with zeros, so 2024 becomes "LMCF 7E8";
                        // longer addresses print all their digits.
                        String filterCommand = filterBuilder.append(String.format("%03X", formatArgs)).toString();
                        String filterReply = ((ObdAdapter) deviceConnection).sendCommand(filterCommand).response;
                        // Same retry rule as scanCodes: a null reply or a logged
                        // ResponseFormatException leads to another try, and the first non-null
                        // reply that parses ends the loop.
                        for (int attempt = 0; attempt < 3; attempt++) {
                            try {
                                if (attempt > 0) {
                                    ((LogDelegate) ReporterHolder.instance).getClass();
                                    FileLogger.logDebug("Retrying -- attempt " + attempt);
                                }
                                String codesReply = ((ObdAdapter) this.connection).sendCommand(modeCommand).response;
                                if (codesReply != null) {
                                    Iterator codeIterator = new TroubleCodeParser(codesReply, ((ModeSpec) entry.getValue()).value).parseCodes().iterator();
                                    while (codeIterator.hasNext()) {
                                        foundCodes.add(new Pair<String, String>((String) codeIterator.next(), (String) entry.getKey()));
                                    }
                                    break;
                                }
                            } catch (ResponseFormatException e) {
                                ((LogDelegate) ReporterHolder.instance).getClass();
                                FileLogger.logError("Error with response: " + e.getMessage(), null);
                            }
                        }
                    }
                }
            }
            // LMD is sent again before merging.
            String finalLmdReply = ((ObdAdapter) this.connection).sendCommand("LMD").response;
            HashSet mergeByCode = mergeByCode(foundCodes);
            StringBuilder summary = new StringBuilder();
            Iterator summaryIterator = mergeByCode.iterator();
            while (summaryIterator.hasNext()) {
                Pair stringPair = (Pair) summaryIterator.next();
                this.result.codes.add((String) stringPair.first);
                this.result.statuses.add((String) stringPair.second);
                summary.append((String) stringPair.first).append(" : ").append((String) stringPair.second).append("\n");
            }
            ((LogDelegate) ReporterHolder.instance).getClass();
            FileLogger.logDebug(summary.toString().trim());
            return this.result;
        }
        // Reached only when the LMDP reply is null.
        throw new ResponseFormatException("no response");
    }

    /**
     * Groups statuses by code and joins each code's statuses with "/" into one pair per code.
     * Example: {(P0101, CONFIRMED), (P0101, PENDING), (P0300, PENDING)} gives (P0300, "PENDING")
     * and (P0101, "CONFIRMED/PENDING") or "PENDING/CONFIRMED", since both sets iterate in no fixed
     * order. An empty input gives an empty set.
     */
    public static HashSet mergeByCode(HashSet hashSet) {
        HashMap statusesByCode = new HashMap();
        Iterator it = hashSet.iterator();
        while (it.hasNext()) {
            Pair stringPair = (Pair) it.next();
            String code = (String) stringPair.first;
            String status = (String) stringPair.second;
            if (!statusesByCode.containsKey(code)) {
                statusesByCode.put(code, new ArrayList());
            }
            // requireNonNull always passes, since a list is put for each new code just above.
            Objects.requireNonNull((List) statusesByCode.get(code)).add(status);
        }
        HashSet merged = new HashSet();
        for (Map.Entry entry : (Set<Map.Entry>) statusesByCode.entrySet()) {
            List list = (List) entry.getValue();
            StringBuilder sb = new StringBuilder();
            // The "/" goes only between entries, so a single status gets none.
            for (int i = 0; i < list.size(); i++) {
                sb.append((String) list.get(i));
                if (i < list.size() - 1) {
                    sb.append("/");
                }
            }
            String joined = sb.toString();
            merged.add(new Pair<String, String>((String) entry.getKey(), joined));
        }
        return merged;
    }
}
