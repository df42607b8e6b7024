/*
 * Reads trouble codes from K-line modules along one of two paths chosen by the constructor flag.
 * The status-byte path is gated by the store's IS_4800 entry and the shared canPerform4800 flag.
 * It requests one status byte per row of the dtcBitKey table, adds a code for each set bit, and
 * then calls syncResults. The other path addresses the module under several headers, sends code
 * requests, parses positive replies, and copies its lists into the store. Raw code bytes are
 * resolved by lookupDtcCode through the DTC_KEY override table cached by getDtcTable. Both paths
 * share a static one-time 5 second wait.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class KlineDtcReader extends DtcResponseParser {

    /**
     * Set to the inverse of the legacyKwp argument; true selects the status-byte path.
     */
    public final boolean legacyProtocol;
    /**
     * Filled lazily from the store's DTC_KEY entry on the first getDtcTable call.
     */
    public StringOverrides dtcTable = null;

    /**
     * Static, so shared by all readers. The first reader to reach a module header clears it and
     * sleeps 5 seconds; later readers skip the wait until it is set true again.
     */
    public static boolean needsKlineWait = true;
    /**
     * Static switch for the status-byte path; SubaruProtocol.load sets it from the adapter version
     * value.
     */
    public static boolean canPerform4800 = false;

    public KlineDtcReader( EnhancedData store, boolean legacyKwp )  {
        super(store);
        this.legacyProtocol = !legacyKwp;
    }

    @Override
    public final boolean readCodes() {

        // A missing IS_4800 entry parses as false, so such controllers are skipped on the
        // status-byte path.
        boolean readController = Boolean.parseBoolean((String) store.extraData.get("IS_4800"));
        if (legacyProtocol) {
            if (!readController) // skip if not checking this controller
                return false;
        }

        if (legacyProtocol) {

            if (!canPerform4800) // skip if the 4800 init isn't supported
                return false;

            // send header command so we can target just this module
            ObdAdapter controller = (ObdAdapter) LogUtil.getActiveSession();
            // Targets the module with the 80 prefix, the store's requestId and F0.
            String headerCommand = String.format(Locale.US, "%s80%sF0",
                    AdapterCommands.getHeaderSetCommand(), this.store.requestId);

            boolean resp = controller.isOkResponse(headerCommand);

            if (!resp) // controller didn't respond
                return false;

            if (needsKlineWait) { // one-time delay in case there are wake-up messages present
                needsKlineWait = false;
                LogUtil.logInfo("Performing Kline 5 sec wait...");
                ObdUtils.sleepMillis(5000);
            }

            // check for status based DTC bytes
            ResponseTable bitTable = (ResponseTable) this.store.dataMap.get("dtcBitKey");
            // Sends one request per table row, with the row id as eight hex digits; for example,
            // row 18 gives 05A800000012.
            ArrayList<Integer> queryRows = ResponseTable.getRowIndices(bitTable);
            int statusByte;

            for( Integer rowId : queryRows ) {
                // perform general request for status byte for this row
                String byteResponse = queryCommand( String.format(Locale.US,"05A8%08X", rowId) );
                // A null or NO DATA reply skips only this row.
                if (byteResponse == null || byteResponse.contains("NO DATA"))
                    continue;

                // parse the response and read the status byte as an int
                String[] parts = ObdUtils.tokenizeResponse(byteResponse);
                // A short reply ends the whole read with false before syncResults is reached, even
                // if earlier rows added codes.
                if( parts.length < 6 ) {
                    LogUtil.logInfo("Invalid message length!!");
                    return false;
                }
                // The status byte is the sixth token of the reply.
                statusByte = Integer.parseInt( parts[5], 16 );
                // loop through bits and look for triggered events
                for ( int i = 0; i < 8; i++ ) {
                    // Bit i, counted from the least significant bit, maps to table column i. A
                    // status of 05 hex sets bits 0 and 2, so entries (0,row) and (2,row) are
                    // looked up.
                    int bitVal = (statusByte >> i) & 1; // bit is triggered
                    if ( bitVal == 1 ) {
                        BitInfo entry = bitTable.getEntry( i, rowId ); // pull bit info from table

                        // add the code object using bit info, if a suitable code is available
                        if( !entry.code.isEmpty() )
                            addCode( entry.code, entry.status.toUpperCase(Locale.US), entry.description );
                    }
                }
            }

            syncResults();
            // True when any row added a code.
            return this.codes.size() > 0;
        }

        ObdAdapter controller = (ObdAdapter) LogUtil.getActiveSession();
        // This path first addresses the module with the 81 prefix, then sets the response format,
        // then readdresses it with the 80 prefix. Any of these three commands failing returns
        // false.
        String headerCommand = String.format(Locale.US, "%s81%sF0",
                AdapterCommands.getHeaderSetCommand(), this.store.requestId);

        boolean resp = controller.isOkResponse(headerCommand);

        if (!resp) // controller didn't respond
            return false;

        if (needsKlineWait) { // one-time delay in case there are wake-up messages present
            needsKlineWait = false;
            LogUtil.logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepMillis(5000);
        }

        String formatCommand = AdapterCommands.getInterfaceFormatCommand(); // set the response format
        if (!controller.isOkResponse(formatCommand)) {
            return false; // unable to set response format
        }

        String headerCommand2 = String.format(Locale.US, "%s80%sF0",
                AdapterCommands.getHeaderSetCommand(), this.store.requestId);

        if (!controller.isOkResponse(headerCommand2)) {
            return false; // unable to set target header
        }

        // parse history code
        parseDtcResponse(queryCommand("04 18 00 FF 00"));

        // query extended history code states
        String[] modes = new String[]{"00", "40", "80"};

        for (int i = 0; i < modes.length; i++) {
            // Substitutes each mode into the request, giving 04 18 00 00 00, 04 18 00 40 00 and 04
            // 18 00 80 00 after the plain FF request above.
            String command = "04 18 00 FF 00".replace("FF", modes[i]);
            parseDtcResponse(queryCommand(command));
        }

        String resp21 = queryCommand("021312");
        // NO DATA or any 7F negative response skips parsing of this reply.
        boolean noData = resp21.contains("NO DATA")
                || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", resp21);

        if (!noData) {
            ArrayList<String> fields = new ArrayList<String>(Arrays.asList(ObdUtils.tokenizeResponse(resp21)));

            if (fields.size() >= 2) {
                // The response byte sits at index 4 when the first token is 80, otherwise at index
                // 3. For example, 80 F0 10 03 53 02 A1 B2 gives response byte 53, count 02 and
                // codes A1 and B2.
                int pClhStart = fields.get(0).equals("80") ? 4 : 3;
                int pClhLen;
                // Needs at least the response byte and the count token, and the response byte must
                // be 53.
                if (fields.size() < pClhStart + 2 || !fields.get(pClhStart).equals("53")) {
                    LogUtil.logInfo("No KWP Pos. Response Byte Found!!");
                } else {
                    List<String> data = fields.subList(pClhStart + 2, fields.size());
                    pClhLen = Integer.parseInt(fields.get(pClhStart + 1), 16);

                    // Here each code is a single token, so the count is compared with the number
                    // of data tokens directly.
                    if (pClhLen > data.size()) {
                        LogUtil.logInfo("Incorrect number of response bytes for declared DTC Count!!");
                    } else {
                        for (int i = 0; i < pClhLen; i++) {
                            String code = lookupDtcCode( data.get(i) );
                            // A code of B, C, P or U plus four hex digits, optionally with a
                            // suffix, takes the vehicle definitions' description; anything else
                            // uses the override table.
                            String description = RegexUtil.matches("^[B|C|P|U][0-9,a-f,A-F]{4}(-)?([a-f,A-F,0-9]{2})?", code)
                                    ? ((DtcDescriptions) VehicleScanner.getDefinitions()).describeCurrentVehicle(code)
                                    : getDtcTable().resolveOverride( code );

                            addCode( code, "", description );
                        }
                    }
                }
            }
        }

        // The last group uses the 84 prefix, and the result of this header command is not checked.
        String headerCommand3 = String.format(Locale.US, "%s84%sF0",
                AdapterCommands.getHeaderSetCommand(), this.store.requestId);

        // set header for the next module
        controller.isOkResponse(headerCommand3);

        // parse codes
        parseDtcResponse( queryCommand("18 00 FF 00") );

        // parse extended codes
        String[] modes2 = new String[]{"00", "40", "80"};
        for (int i = 0; i < modes2.length; i++) {
            // Uses the same mode substitution as above, on the request without the leading 04.
            String command = "18 00 FF 00".replace("FF", modes2[i]);
            parseDtcResponse(queryCommand(command));
        }

        // This path assigns the reader's lists to the store directly instead of calling
        // syncResults.
        this.store.codes = this.codes;
        this.store.descriptions = descriptions;
        this.store.statuses = this.statuses;
        return this.codes.size() > 0;
    }

    public final StringOverrides getDtcTable() {
        if (dtcTable == null) {
            dtcTable = (StringOverrides) this.store.dataMap.get("DTC_KEY");
        }
        // A missing DTC_KEY entry leaves the table null, so it is looked up again on the next
        // call.
        return dtcTable;
    }

    public final void parseDtcResponse( String response ) {
        // Empty replies and 7F negative responses are ignored without logging.
        if( !hasData( response ) ) return;
        if (RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)) {
            return;
        }
        String[] fields = ObdUtils.tokenizeResponse(response);

        int pClhStart, pClhLen;
        pClhStart = fields[0].equals("80") ? 4 : 3;

        // Makes sure the response byte and the count token exist before they are read.
        if( fields.length < pClhStart + 2 )
            return;

        // Only replies with positive-response byte 58 are decoded.
        if (!fields[pClhStart].equals("58")) {
            LogUtil.logInfo("No KWP Pos. Response Byte Found!!");
            return;
        }

        List<String> data = Arrays.asList(fields).subList(pClhStart + 2, fields.length);
        pClhLen = Integer.parseInt(fields[pClhStart + 1], 16);

        // Each code takes three tokens: the first two, joined, form the lookup snippet, and the
        // third is not used. With count 02 and data 01 23 A0 04 56 A0, the snippets are 0123 and
        // 0456.
        if ((pClhLen * 3) > data.size()) {
            LogUtil.logInfo("Incorrect number of response bytes for declared DTC Count!!");
            return;
        }

        for (int i = 0; i < pClhLen; i++) {
            String code = lookupDtcCode( data.get( i * 3 ) + data.get( i * 3 + 1 ) );
            String description = RegexUtil.matches("^[B|C|P|U][0-9,a-f,A-F]{4}(-)?([a-f,A-F,0-9]{2})?", code)
                    ? ((DtcDescriptions) VehicleScanner.getDefinitions()).describeCurrentVehicle(code)
                    : getDtcTable().resolveOverride( code );

            addCode( code, "", description );
        }
    }

    public final String lookupDtcCode(String rawSnippet) {
        /* Resolves a raw code snippet through the lookup table.
         * Checks for a full code match or falls back to wildcard matches.
         * */

        String storedCode = getDtcTable().cache.keySet().contains(rawSnippet)
                ? (String) getDtcTable().cache.get(rawSnippet)
                : null;

        // test against possible replaced segments
        if ( storedCode == null ) {
            // Replaces one character at a time with X, left to right, and stops at the first table
            // hit; for example, 0123 tries X123, 0X23, 01X3 and 012X.
            char[] wildcardSnippet = rawSnippet.toCharArray();
            String possibleCode;
            int wildCardIndex = 0;

            // try each position as a wildcard
            while( wildCardIndex < rawSnippet.length() ) {
                wildcardSnippet[wildCardIndex] = 'X';
                String possibleSnippet = String.valueOf(wildcardSnippet);
                possibleCode = (String) getDtcTable().cache.get(possibleSnippet);

                if( possibleCode != null ) { // stored code has a wildcard match
                    storedCode = possibleCode;
                    break;
                }
                wildCardIndex++;
                // Resetting the array keeps only a single X in each candidate.
                wildcardSnippet = rawSnippet.toCharArray();
            }
        }

        // With no exact or wildcard hit, the raw snippet itself is returned as the code.
        return storedCode == null ? rawSnippet : storedCode;
    }
}
