/*
 * Reads or clears one module's trouble codes, either with UDS requests to the store's request id
 * or over a negotiated TP2 channel, as readMode selects in readCodes. On the TP2 path,
 * readTp2Config opens the channel (negotiateChannel, then startChannel, with nextState settling
 * failures). sendReadOrClear then sends the request through readFrames, which acknowledges and
 * joins the reply blocks, and parseDtcs turns the joined bytes into codes. Channel ids, block and
 * ack counters and the session-end flags live in fields shared by these calls, so each step relies
 * on the previous one having set them.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * TP2 channel state and counters for one module; readMode selects TP2 reading over the UDS read in
 * readCodes.
 */
public final class Tp2Connection extends DtcResponseParser {
    /**
     * True sends readCodes down the TP2 channel path; false uses the UDS read addressed by the
     * store's request and response ids.
     */
    public boolean readMode = false;
    /**
     * Set when readFrames sees an A8 reply; readCodes then runs readTp2Config a second time.
     */
    public boolean endRequested = false;
    /**
     * Hex module address taken from the store's "TP2" extra and uppercased; negotiateChannel
     * parses it as base 16, so it must hold only hex digits.
     */
    public String tpAddress = "";
    /**
     * Channel the module answers on, written by negotiateChannel as "%3X" text, which pads values
     * below 0x100 with a leading space; startChannel sends it as the flow-control setting.
     */
    public String responseChannel = "";
    /**
     * Channel for requests, built the same way as responseChannel; startChannel sends it as the
     * header.
     */
    public String requestChannel = "";
    /**
     * Count of received lines kept modulo 16 by readFrames and sent as "B" plus one hex digit to
     * acknowledge blocks.
     */
    public int blockCounter = 0x00;
    /**
     * Prepended to every frame readFrames sends, as decimal text (the starting 0x0a goes out as
     * "10"). It rises on each B-acknowledged reply other than B0, and negotiateChannel resets it.
     */
    public int ackCounter = 0x0a;
    public int state;
    /**
     * True once an A8 reply is seen; it stops sendReadOrClear's retries and its closing A8.
     */
    public boolean sessionEnded = false;

    public Tp2Connection(EnhancedData store, Boolean readMode) {
        super(store);
        this.readMode = readMode;
    }

    // Advances the connection state machine by one step.
    public final int nextState(int currentState) {
        int e;
        // States 1 and 3 renegotiate, turning a result of 1 into 7; state 2 stays; 4, 5 and 8 fall
        // to 1; 6 renegotiates once more; any other value, such as 7, becomes 6.
        switch (currentState) {
            case 1:
            case 3:
                e = negotiateChannel(tpAddress);
                if (e == 1) {
                    return 7;
                }
                return e;
            case 2:
                return currentState;
            case 4:
            case 5:
            case 8:
                return 1;
            case 6:
                e = negotiateChannel(tpAddress);
                if (e == 1) {
                    LogUtil.logInfo("Retried connection - still failed, determining not KWP");
                    return 7;
                }
                return e;
            default:
                return 6;
        }
    }

    public final int negotiateChannel(String address) {
        // Flow-control id is 0x200 plus the module address, for example address "1F" gives 512 +
        // 31 = 543, sent as "21F".
        int result = 512 + Integer.parseInt(address, 16);
        String c1 = AdapterCommands.getHeaderSetCommand() + "200";
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(c1)) {
            return 4;
        }

        String c2 = AdapterCommands.getFlowControlCommand() + String.format(Locale.US, "%X", result).toUpperCase(Locale.US);
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(c2)) {
            return 4;
        }

        String r = "";
        // Up to three setup requests. NO DATA, an empty reply, or D7/D8 after the three-digit
        // header and an optional byte are retried, and r keeps the last reply.
        for (int i = 0; i < 3; i++) {
            r = queryCommand(address + " C0 00 10 00 03 01");
            if (r.contains("NO DATA")) {
                LogUtil.logInfo("Setup failed - NO DATA");
                continue;
            }

            if (r.isEmpty()) {
                LogUtil.logInfo("Setup failed - Response from channel setup was empty.");
                continue;
            }

            if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\s(..\\s){0,1}D[7-8].*", r)) {
                LogUtil.logInfo("Setup failed - Response from channel setup was D7 - busy, try again.");
                continue;
            }

            break;
        }

        // After three failed tries r still holds the last failure, so these checks turn it into 4;
        // the literal text "null" also counts as failure.
        if (r.contains("NO DATA") || r.isEmpty() || r.equals("null")) {
            return 4;
        }

        String[] msg = ObdUtils.tokenizeResponse( r);

        // Needs D0 at token 2 and at least seven tokens, so msg[3] to msg[6] exist.
        if (msg.length > 6 && msg[2].equalsIgnoreCase("D0")) {
            LogUtil.logInfo("Decoding module channel negotiation...");

            String b11 = msg[3];
            String b12 = msg[5];

            String b21 = msg[4];
            String b22 = msg[6];

            b21 = ObdUtils.hexToBinary(b21);
            b11 = ObdUtils.hexToBinary(b11);

            b22 = ObdUtils.hexToBinary(b22);
            b12 = ObdUtils.hexToBinary(b12);

            // Keeps the low three bits of msg[4] and msg[6] and puts them in front of the bits of
            // msg[3] and msg[5]. The response channel comes from tokens 3 and 4, the request
            // channel from tokens 5 and 6.
            b22 = b22.substring(b21.length() - 3);
            b21 = b21.substring(b21.length() - 3);

            this.responseChannel = String.format(Locale.US, "%3X", Long.parseLong(b21 + b11, 2)).toUpperCase(Locale.US);
            this.requestChannel = String.format(Locale.US, "%3X", Long.parseLong(b22 + b12, 2)).toUpperCase(Locale.US);

            LogUtil.logInfo(String.format(Locale.US,"Instructed to talk on channel %s with responses on %s", this.requestChannel, this.responseChannel));

            ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(false);

            // Adapter retries stay off while the channel starts; readTp2Config turns them back on
            // in every path, including the exception path.
            int start = startChannel();
            // At most three start attempts in all, stopping at the first 2.
            for (int i = 0; start != 2 && i < 2; i++) {
                LogUtil.logInfo("Connection start state was: " + ConnectionStatus.statusName(start));
                start = startChannel();
            }

            // A fresh channel starts its counters again, so readFrames begins with ack 0x0a and
            // block 0.
            this.blockCounter = 0x00;
            this.ackCounter = 0x0a;

            return start;
        } else if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\s(..\\s){0,1}D6.*", r)) {
            LogUtil.logInfo("Received D6 - Not-Supported");
        } else {
            LogUtil.logInfo("Invalid response or did not receive D0, possible retry. Response: " + r);
        }

        return 4;
    }

    public final int startChannel() {
        // Neither the header nor the flow-control reply is checked; only the reply to the start
        // request decides the result.
        String c1 = AdapterCommands.getHeaderSetCommand() + this.requestChannel;
        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(c1);

        String c2 = AdapterCommands.getFlowControlCommand() + this.responseChannel;
        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(c2);

        String r = queryCommand("A0 0F FF FF 45 FF");

        if (r.contains("NO DATA")) {
            LogUtil.logInfo("Response from channel start was 'NO DATA'");
            return 5;
        }

        String[] res = ObdUtils.tokenizeResponse(r);
        // Success needs A1 then 0F right after the leading header token; anything else gives 5.
        if (res.length > 2 && res[1].equals("A1") && res[2].equals("0F"))
            return 2;

        LogUtil.logInfo("Request to channel " + requestChannel + " didn't respond with an expected response: " + r);
        return 5;
    }

    /** Negotiates and starts the channel at tpAddress; the state it ends in, 2 when started. */
    public final int openChannel() {
        state = negotiateChannel(tpAddress);
        // negotiateChannel returns 2, 4 or 5, and nextState maps 4 and 5 to 1, so the loop ends
        // after at most one step with 2 or 1.
        while (state != 2 && state != 1 && state != 7) {
            state = nextState(state);
        }
        return state;
    }

    public final void readTp2Config() {
        try {
            if (openChannel() == 2) {
                String result = sendReadOrClear(true);

                ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(true);

                // READ_FROM_TP2 is recorded only when parsing left at least one code.
                int amountOfDTCs = parseDtcs(result);
                if (amountOfDTCs > 0)
                    this.store.extraData.put("READ_FROM_TP2", "1");
            } else {
                ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(true);
            }
        } catch (Exception ex) {
            ((ObdAdapter) LogUtil.getActiveSession()).setRetryAllowed(true);
            // Sends A8 to close the channel after any failure during open, read or parse.
            queryCommand("A8");
            LogUtil.logException("Error ", ex);
        }
    }

    public final String readFrames(String frame) {
        // ackCounter is an int, so string concatenation sends it in decimal ahead of the frame.
        String result = queryCommand(ackCounter + frame);
        if (result.contains("NO DATA") || result.isEmpty())
            return result;

        // A reply that begins with B after its header is a block acknowledge; B0 means the module
        // has nothing more to send.
        if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\sB[A-F,a-f,0-9].*", result)) {
            if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\sB0.*", result)) {
                // That was the last frame, no more data to read
                return "NO DATA";
            } else {
                ackCounter++;
            }
        } else {
            LogUtil.logInfo("Response received without B-Ack (this is a failure): " + result);
        }

        boolean is8A = RegexUtil.matches("^(([A-F,a-f,0-9]{3})\\s)A8.*", result);
        if (is8A) {
            LogUtil.logInfo("Received A8");
        }

        if(is8A) {
            this.sessionEnded = true;
            if(!this.endRequested) {
                this.endRequested = true;
            }
            return result;
        }

        // The first reply counts its lines minus two. For example, with blockCounter 0x0E and four
        // lines, (14 + 2) % 16 = 0, so the acknowledge sent is "B0".
        int lineCnt = result.split("\r").length - 2;
        blockCounter = (blockCounter + lineCnt) % 0x10;

        // message1 is the start of our DTCs
        String message1 = result.substring(result.indexOf("\r") + 1);
        // A 7F ... 78 reply means the response is still pending, so it is dropped and the blocks
        // that follow form the message.
        if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(78).*(\\s)?(>)?", message1)) {
            LogUtil.logInfo("78 NAK Received.");
            message1 = "";
        }

        // Send another block acknowledge
        String m2 = String.format(Locale.US,"B%s", Integer.toHexString(blockCounter).toUpperCase(Locale.US));
        String result2 = queryCommand(m2);

        // Any other negative (7F) reply is returned as it is, after its block has been
        // acknowledged.
        if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", message1))
            return message1;

        if (result2 == null)
            return message1;

        boolean next8A = RegexUtil.matches("^(([A-F,a-f,0-9]{3})\\s)A8.*", result2);
        if (next8A) {
            LogUtil.logInfo("Received A8");
        }

        if(next8A) {
            this.sessionEnded = true;
            if(!this.endRequested) this.endRequested = true;
            return message1;
        }

        boolean is8AMessage;
        do {
            if (result2 == null || result2.isEmpty() || result2.contains("NO DATA"))
                return message1;

            is8AMessage = RegexUtil.matches("^(([A-F,a-f,0-9]{3})\\s)A8.*", result2);
            if (is8AMessage) {
                LogUtil.logInfo("Received A8");
            }

            if(is8AMessage) {
                return message1;
            }

            // Later replies have no first line to drop, so they count their lines minus one.
            lineCnt = result2.split("\r").length - 1;
            blockCounter = (blockCounter + lineCnt) % 0x10;

            // Strips the three-digit header and its space before appending, so message1 holds only
            // data bytes.
            if (RegexUtil.matches("^([A-F,a-f,0-9]{3})", result2)) {
                result2 = result2.substring(4);
            }

            message1 += result2;

            m2 = String.format(Locale.US,"B%s", Integer.toHexString(blockCounter).toUpperCase(Locale.US));
            result2 = queryCommand(m2);

            is8AMessage = RegexUtil.matches("^(([A-F,a-f,0-9]{3})\\s)A8.*", result2);
            if (is8AMessage) {
                LogUtil.logInfo("Received A8");
            }
        }
        while (!is8AMessage);

        // The loop ends only on A8, so reaching here means the module closed the session.
        this.sessionEnded = true;
        if(!this.endRequested) this.endRequested = true;

        return message1;
    }

    public final int parseDtcs(String response) {
        // Rejects NO DATA, a reply starting with 7F, or one with no "58" anywhere in the text.
        if (response.contains("NO DATA") || response.startsWith("7F") || !response.contains("58"))
            return 0;

        response = response.replace(">", "");
        response = response.replace("\r", " ");
        response = response.replace("  ", " ");
        response = response.trim();

        List<String> streamElements = new ArrayList<>(Arrays.asList(response.split(" ")));

        // In replies longer than eight tokens, the token at index 0 and every eighth one after it
        // are set to "XX" before stripPadding runs.
        if (streamElements.size() > 8) {
            // Mark the first element of every group of eight.
            for (int i = 0; i < streamElements.size(); i += 8) {
                streamElements.set(i, "XX");
            }
        }

        streamElements = new ArrayList<>(Arrays.asList(ObdResponseParser.stripPadding(new ArrayList(streamElements))));

        int dtCindex = streamElements.indexOf("58");
        // The byte after 58 is the code count in hex, for example "58 02" means two codes spanning
        // the next six tokens.
        int headerLen = Integer.parseInt(streamElements.get(dtCindex + 1), 16);
        if (headerLen == 0)
            return 0;

        int index = dtCindex + 2;
        // A reply shorter than the count claims makes subList throw, and readTp2Config's catch
        // handles it.
        List<String> strings = streamElements.subList(index, index + (headerLen * 3));

        String[] dtCs = strings.toArray(new String[strings.size()]);

        if (dtCs.length != (headerLen * 3)) {
            LogUtil.logError("Invalid response length");
            return 0;
        }

        addCodesWithStatus(dtCs, headerLen, true, true);
        // Returns the size of the whole codes list, including codes added before this call.
        return codes.size();
    }

    public final void parseUdsDtcs(String result) {
        if (isEmptyOrOk(result) ||
                RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", result))
            return;

        String[] bytes = ObdResponseParser.parseResponseLine(result);
        // The first byte is the declared length. dtcCount takes the smaller of it and the bytes
        // actually present, so a short reply cannot index past the array.
        int messageLength = Integer.parseInt(bytes[0], 16);

        LogUtil.logInfo("UDS Expected length is: " + messageLength);

        // For example, a declared length of 0x0B with enough bytes gives (11 - 3) / 4 = 2 codes.
        int dtcCount = (Math.min(messageLength, bytes.length - 1) - 3) / 4;
        boolean addModules = this.store.acronym.contains("ECM") ||
                this.store.description.contains("Engine Control Module") ||
                this.store.requestId.equals("7E0");

        for (int i = 0; i < dtcCount; i++) {
            // Each record is four bytes starting at index 4: three code bytes and one status byte.
            int startIndex = (i * 4) + 4;
            String[] dtcBytes = new String[3];
            dtcBytes[0] = bytes[startIndex];
            dtcBytes[1] = bytes[startIndex + 1];
            dtcBytes[2] = bytes[startIndex + 2];

            String status = udsStatusText(Integer.parseInt(bytes[startIndex + 3], 16));

            String dtc = hexToDecimalString(dtcBytes[0], dtcBytes[1], dtcBytes[2]);
            HashMap<String, Object> args = new HashMap<>();
            args.put("moduleAcronym", this.store.acronym);
            args.put("dfcc", dtc);
            args.put("useJ2012", false);
            String description = ((DtcDescriptions)VehicleScanner.instance.getDefinitions()).fetchDescription(dtc, null, this.store.acronym, false);
            // For engine-type modules the looked-up code replaces dtc when one exists, and the
            // description keeps the original code in parentheses.
            if (addModules) {
                String address = dtc;
                if (((DtcDescriptions)VehicleScanner.instance.getDefinitions()).getVagDescription(dtc, this.store.acronym) != null)
                    address = ((DtcDescriptions)VehicleScanner.instance.getDefinitions()).getVagDescription(dtc, this.store.acronym);
                description = description + " (" + dtc + ")";
                dtc = address;
            }

            // Codes longer than five characters that start with B, C, P or U are cut to five, for
            // example "P012300" becomes "P0123".
            if (dtc != null && dtc.length() > 5 && dtc.matches("(B|C|P|U).*"))
                dtc = dtc.substring(0, 5);

            this.addCode(dtc, status, description);
        }

        this.codes.size();
    }

    @Override
    public final boolean readCodes() {
        if(!this.readMode) {
            if(!this.store.requestId.isEmpty()) {
                try {
                    String result = "";
                    String setter = AdapterCommands.getHeaderSetCommand() + this.store.requestId;

                    // Either adapter setting failing returns false before the lists are cleared,
                    // so earlier codes stay.
                    if(!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(setter)) return false;

                    String ffc = AdapterCommands.getFlowControlCommand() + this.store.responseId;
                    if(!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(ffc)) return false;

                    // Cleared once, so codes from both UDS reads below collect in the same lists.
                    this.codes.clear();
                    this.statuses.clear();

                    result = queryCommand("19 02 0C");
                    parseUdsDtcs(result);

                    ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("10 03");

                    // Sent after switching sessions with "10 03"; that switch's reply is not
                    // checked.
                    result = queryCommand("1902AE");

                    parseUdsDtcs(result);

                    this.syncResults();
                } catch(Exception e) {
                    // Codes parsed before the failure stay in the lists and still count toward the
                    // result.
                    LogUtil.logException("Error decoding response", e);
                }
            }
        } else {
            // A missing "TP2" key leaves tpAddress empty, which skips the TP2 read.
            if(this.store.extraData.size() != 0 ) {
                this.tpAddress = (String) this.store.extraData.get("TP2");
                this.tpAddress = this.tpAddress != null ? this.tpAddress.toUpperCase(Locale.US) : "";
            }

            if(!this.tpAddress.isEmpty()) {
                this.readTp2Config();
            }
            // A session the module closed with A8 gets one more full open, read and parse pass.
            if(this.endRequested) {
                this.readTp2Config();
            }
        }

        return this.codes.size() > 0;
    }

    /**
     * read true sends the trouble-code read, false the clear; the returned text is the last reply.
     */
    public final String sendReadOrClear(Boolean read) {
        int attempt = 1;
        LogUtil.logInfo("Attempt #" + attempt + (read ? " read" : " clear") + " for TP address " + this.tpAddress);

        // Holds the response.
        String response;
        // Retries up to three attempts while the expected reply (58 for read, 54 for clear) is
        // missing and the session is still open; for clear, NO DATA also ends the loop.
        // the length, then KWP ReadDiagnosticTroubleCodesByStatus (18 02 FF00) or
        // ClearDiagnosticInformation of every group (14 FF00)
        String toAdd = read ? " 00 04 18 02 FF 00" : " 00 03 14 FF 00";
        // Initialize read message
        response = readFrames(toAdd);
        // Let's test to see if we're good.
        while (attempt <= 3 &&
                (read ?
                        !RegexUtil.matches("^((00\\s)*)([A-F,a-f,0-9]{2}\\s){1,3}58.*", response) :
                        !RegexUtil.matches("^((00\\s)*)([A-F,a-f,0-9]{2}\\s){1,3}54.*", response) &&
                                !response.contains("NO DATA")) &&
                !this.sessionEnded) {
            // Only a 7F reply that NegativeResponses does not already treat as a negative response
            // reaches the 12-or-NAK handling below.
            if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", response)) {
                if (!NegativeResponses.isNegativeResponse(response)) {
                    // 12 is Sub-Function Not Supported
                    if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", response)) {
                        LogUtil.logInfo("Switching to 00");
                        // Test the channel
                        String r = queryCommand("A3");

                        // A failed channel test is only logged; the read still switches to the "18
                        // 00" form.
                        if (!RegexUtil.matches("^([A-F,0-9]{3})\\sA1 0F(.*)", r)) {
                            LogUtil.logError("Channel test failed with response: " + r);
                        }

                        // Re-Initialize read message
                        toAdd = " 00 04 18 00 FF 00";
                        // Resend and reset the counter
                        attempt = 1;
                    } else {
                        // Any other negative response is treated as a NAK.
                        LogUtil.logInfo("NAK Received");
                        // Other negative replies end the loop as NO DATA, which parseDtcs turns
                        // into zero codes.
                        response = "NO DATA";
                        break;
                    }
                }
            }

            if (NegativeResponses.isNegativeResponse(response)) {
                LogUtil.logInfo("Instructed to retry request...");
                // Try sending the read/clear again
            }

            // A 12 reply does not use up an attempt, because its branch has just reset the count.
            if (!RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", response))
                attempt++;

            LogUtil.logInfo("Attempt #" + attempt + (read ? " read" : " clear") + " for TP address " + this.tpAddress);
            response = readFrames(toAdd);
        }

        // Send a "close this channel" command if we didn't already end.
        if(!this.sessionEnded) {
            // Closes the channel unless the module already ended it with A8.
            queryCommand("A8");
        }

        return response;
    }

    @Override
    public final void addCode(String dtc, String status, String description) {
        // "P0000" in any case and "0" are never recorded.
        if (!(dtc.toUpperCase(Locale.US).equals("P0000") || dtc.equals("0")))
            super.addCode(dtc, status, description);
    }
}
