/*
 * Reads trouble codes from a BMW module in up to two passes. The first sets a B8/F1 header and
 * passes a flow query's response to parseAbsCodes. If that finds nothing and kbusEnabled is set, a
 * KBUS exchange starts the module, reads one or more numbered lines and keeps one byte per code.
 * The instance field sequenceNumber carries the line index between readCodes and queryRetry. The
 * static firstRun flag makes the 5 second wait happen once across all instances. Decoded codes,
 * empty statuses and looked-up descriptions go into the inherited lists, which are then copied
 * onto the module record.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class for reading BMW DTCs
 *
 */
public final class BmwKbusDtcReader extends DtcResponseParser {

    /**
     * Flag to determine Kbus availability
     */
    public static boolean kbusEnabled;

    /**
     * Message sequence index for nth messages
     */
    public int sequenceNumber = 1;

    /**
     * First run flag
     */
    public static boolean firstRun = true;

    /**
     * Instantiate a new BmwKbusDtcReader
     *
     * @param store module to read
     */
    public BmwKbusDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Use BMW Kline Method
     */
    @Override
    public final boolean readCodes() {
        LogUtil.logInfo("BMW KLINE READ: " + this.store.description);

        // Set header cmd
        String headerCmd = String.format(Locale.US, "%sB8%sF1",
                AdapterCommands.getHeaderSetCommand(), store.requestId);

        // The header is the header-set prefix, then "B8", the request id and "F1". If the adapter
        // rejects it, the whole first pass is skipped.
        if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCmd)) {
            // firstRun is static, so only the first module read by any instance pays the 5 second
            // wait.
            if (firstRun) {
                LogUtil.logInfo("Performing BMW 5 sec wait...");
                ObdUtils.sleepMillis(5000);
                firstRun = false;
            }

            if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMIF3")) {
                String flowResponse = queryCommand("041802FFFF");
                // A response is used only if it has at least 2 characters, has no "NO DATA", does
                // not start with "7F" and gives a positive count from parseAbsCodes. Otherwise
                // control falls through to the KBUS pass.
                if (flowResponse.length() >= 2 && !flowResponse.contains("NO DATA")
                        && !flowResponse.substring(0, 2).equalsIgnoreCase("7f") &&
                        parseAbsCodes(flowResponse) > 0) {
                    return true;
                }
            }
        }

        // With kbusEnabled false, the module is logged as skipped and false is returned.
        if (kbusEnabled) {
            // KBUS Query
            LogUtil.logInfo("BMW KLINE KBUS READ: " + this.store.description);
            // Echo stays on for the whole KBUS exchange. Both branches below send the echo-off
            // command before returning.
            String cmd = AdapterCommands.getEchoOnCommand();
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);

            // Unlike the first pass, this header is only the request id, with no B8 or F1 around
            // it.
            cmd = String.format(Locale.US, "%s%s", AdapterCommands.getHeaderSetCommand(),
                    store.requestId);

            if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {

                // Sends "0400" up to three times. It stops early on "NO DATA" or when the third
                // field is "A0"; otherwise it waits 5 seconds and tries again.
                for (int i = 1; i <= 3; i++) {
                    String startResponse = queryCommand("0400");
                    if (startResponse.contains("NO DATA")) break;
                    String[] splitStart = startResponse.split(" ");
                    if (splitStart.length > 3 && splitStart[2].equals("A0"))
                        break;
                    else
                        ObdUtils.sleepMillis(5000);
                }

                // Read control command
                cmd = "0504" + String.format(Locale.US, "%2s",
                        Integer.toHexString(sequenceNumber)).replace(' ', '0');

                // cmd is "0504" plus sequenceNumber as two hex digits, so a sequenceNumber of 1
                // sends "050401".
                String response = queryRetry(cmd);
                if (!response.contains("NO DATA")) {
                    String[] splitResponse = response.split(" ");
                    // The first field must equal the request id, and there must be more than three
                    // fields before field 3 can be read.
                    if (splitResponse.length > 3 && splitResponse[0].equals(store.requestId)) {

                        ArrayList<String> responses = new ArrayList<String>();

                        // While the third field is "A1", the same command is re-queried at most
                        // twice more.
                        int nrec = 0;
                        // "A1" indicates the ECU is not done processing yet.  Try again.
                        while (splitResponse.length > 3 && splitResponse[2].equals("A1") && nrec < 2) {
                            response = queryRetry(cmd);
                            splitResponse = response.split(" ");
                            nrec += 1;
                        }
                        // The labeled block lets each failed check jump straight to the echo-off
                        // step without storing anything.
                        decode:
                        if (!(splitResponse.length > 3 && splitResponse[2].equals("A1"))) {
                            // Only an "A0" line is kept, and its fourth field is the total line
                            // count. For example, "03" fetches two more lines with sequence
                            // numbers 2 and 3, formatted "050402" and "050403". Any other status
                            // leaves responses empty, so nothing is stored.
                            if (splitResponse.length > 3 && splitResponse[2].equals("A0")) {
                                responses.add(response);
                                splitResponse = response.split(" ");
                                if (splitResponse.length < 4) break decode;
                                int lineCount = Integer.parseInt(splitResponse[3], 16);
                                for (int i = 0; i < lineCount - 1; i++) {
                                    responses.add(queryRetry("0504" + String.format(Locale.US, "%2s",
                                            String.format(Locale.US, "%02X", (++sequenceNumber) & 0xFF))));
                                }
                            }
                            if (!responses.isEmpty()) {
                                String firstResponse = responses.get(0);

                                // Items to be decoded are sequential bytes in these responses
                                ArrayList<String> dtcHexData = new ArrayList<String>();

                                // Whether all received response lines are identical
                                boolean receivedFinalResponse = true;
                                // If every line equals the first, the codes are taken from the
                                // first line alone; otherwise field 4 of each line is used.
                                for (String dtcResponse : responses) {
                                    if (!firstResponse.equals(dtcResponse))
                                        receivedFinalResponse = false;
                                }
                                if (receivedFinalResponse) {
                                    ArrayList<String> splitFirst = new ArrayList<>(
                                            Arrays.asList(firstResponse.split(" ")));
                                    // A count of zero leaves via the labeled break, which also
                                    // avoids dividing by zero in the next step.
                                    int dtcCount = Integer.parseInt(splitFirst.get(3), 16);
                                    if (dtcCount == 0) break decode;
                                    // Number of bytes per dtc
                                    int counter = (Integer.parseInt(splitFirst.get(1), 16) - 5) /
                                            Integer.parseInt(splitFirst.get(3), 16);
                                    // Group all bytes from the response that are associated with a given dtc
                                    for (int i = 0; i < dtcCount; i++) {
                                        // Example: second field "0B" (11) and count "02" give
                                        // (11-5)/2 = 3 bytes per code. Groups then sit at fields
                                        // 4–6 and 7–9, and only fields 4 and 7 are kept. If the
                                        // result is 0, each group is empty and skipped.
                                        int index = i * counter;
                                        List<String> firstByteFromList;
                                        // A line shorter than 4 + counter * dtcCount fields ends
                                        // the codes at its last whole group.
                                        if (4 + counter + index > splitFirst.size()) break;
                                        firstByteFromList = splitFirst.subList(4 + index, 4 +
                                                counter + index);
                                        if (firstByteFromList.size() > 0)
                                            dtcHexData.add(firstByteFromList.get(0));
                                    }
                                } else {
                                    // Each line holds one code byte in field 4. A line with fewer
                                    // than 5 fields is logged and skipped.
                                    for (String dtcResponse : responses) {
                                        splitResponse = dtcResponse.split(" ");
                                        if (splitResponse.length < 5) {
                                            LogUtil.logInfo(
                                                    "RECEIVED INVALID RESPONSE LINE: " + dtcResponse);
                                            continue;
                                        }
                                        dtcHexData.add(splitResponse[4]);
                                    }
                                }

                                // Format hex data to typical format and lookup database for descriptions.
                                for (String dtcByte : dtcHexData) {
                                    // If format is bad, skip this DTC
                                    if (dtcByte.equalsIgnoreCase("FF") ||
                                            dtcByte.equalsIgnoreCase("00")) continue;
                                    // A code byte "2A" is stored as "002A". A duplicate code is
                                    // stored once, with its status and description.
                                    String code = String.format(Locale.US, "00%s", dtcByte);
                                    // The codes list is inherited, so a code already added by an
                                    // earlier line or query is not added again.
                                    if (!codes.contains(code)) {
                                        LogUtil.logInfo("Adding code: " + dtcByte);
                                        codes.add(code);
                                        // An empty status is added with each code, so codes,
                                        // statuses and descriptions stay aligned by index.
                                        statuses.add("");
                                        descriptions.add(((DtcDescriptions) VehicleScanner.getDefinitions())
                                                .lookupDescription(code, store.acronym));
                                    }
                                }
                                // Load data into store
                                store.codes = codes;
                                store.statuses = statuses;
                                store.descriptions = descriptions;
                            }
                        }
                    }
                }
                cmd = AdapterCommands.getEchoOffCommand();
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);
                // store.codes is reassigned above only when lines were decoded. Otherwise this
                // checks whatever list the module already held.
                if (store.codes.size() > 0) {
                    return true;
                }
            } else {
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOffCommand());
            }
            return false;
        }
        LogUtil.logInfo("Skipped KBus Module - FW not supported");
        return false;
    }

    /**
     * Query whose response can and should be repeated several times
     *
     * @param cmd the query
     * @return String response
     */
    public final String queryRetry(String cmd) {
        // Sends cmd once, then re-sends it up to two more times until the first field is the
        // request id and there are more than three fields. The last response is returned even if
        // it never passed that check, so callers check it again.
        String controlResponse;
        controlResponse = queryCommand(cmd);
        int nrec = 0;
        // On the first sequence, NO DATA is returned without retrying
        if (sequenceNumber == 1 && controlResponse.contains("NO DATA"))
            return controlResponse;
        String[] splitResponse = controlResponse.split(" ");
        while (!(splitResponse.length > 3 && splitResponse[0].equals(store.requestId)) &&
                nrec < 2) {
            controlResponse = queryCommand(cmd);
            splitResponse = controlResponse.split(" ");
            nrec += 1;
        }
        return controlResponse;
    }
}
