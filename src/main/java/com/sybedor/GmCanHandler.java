package com.sybedor;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Extractor for GM CAN DTCs
 */
public final class GmCanHandler extends DtcResponseParser {

    /**
     * Construct a new GmCanHandler
     *
     * @param store module to read
     */
    public GmCanHandler(EnhancedData store) {
        super(store);
    }

    @Override
    public final boolean readCodes() {
        // Both the header and the flow-control command must be accepted; otherwise no DTC query is
        // sent.
        String cmd = AdapterCommands.getHeaderSetCommand() + store.requestId;
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) return false;

        cmd = AdapterCommands.getFlowControlCommand() + store.responseId;
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) return false;

        String mfr = VinDecoder.getInstance(VehicleScanner.context).getManufacturer(((VehicleInfoAdapter) VehicleScanner.vehicleInfo).getVin());
        // Only on Cadillac vehicles do modules 246 and 247 get their acronym and description
        // overwritten.
        if (mfr.toUpperCase(Locale.US).equals("CADILLAC")) {
            // HARDCODE - Cadillac modules 246 and 247 get fixed names
            if (store.requestId.equals("246")) {
                store.acronym = "PID";
                store.description = "Pedestrian Impact Detection";
            }

            if (store.requestId.equals("247")) {
                store.acronym = "AS";
                store.description = "Active Safety";
            }
        }

        // Both queries feed the same code list. The result is true only if either one yielded a
        // code.
        String rr = queryWithLongDelay("A981DA");
        decodeLines(rr);
        rr = queryWithLongDelay("A98112");
        decodeLines(rr);

        return codes.size() > 0;
    }

    /**
     * Drops negative response lines from a response and stores the rest
     *
     * @param response Response to the GM query
     */
    public final void decodeLines(String response) {
        String command = response;
        if (command.toUpperCase(Locale.US).contains("NO DATA")) {
            return;
        }
        try {
            // If the whole reply begins with a 3- or 8-hex-digit header and a space, everything
            // after the first space is stored, and 7F lines are kept. Otherwise the lines that
            // remain after dropping 7F lines are stored, each ending in a carriage return.
            command = command.replace(">", "").trim();
            String[] lines = command.split("\r");
            String lastGoodResponse = "";
            for (String str : lines) {
                if (str.startsWith("7F")) continue;
                lastGoodResponse = (lastGoodResponse + str + "\r");
            }

            // If the response starts with a header, store what follows it
            parseGmCodes(Pattern.compile("^([A-F,a-f,0-9]{3})\\s.*|^([A-F,a-f,0-9]{8})\\s.*").matcher(command).find() ?
                    command.substring(command.indexOf(" ")).trim() : lastGoodResponse);
        } catch (Exception e) {
            LogUtil.logException("Error decoding response", e);
        }
    }
}
