/*
 * Reads trouble codes from one module over K-line through the active ObdAdapter session.
 * readCodes() sets the header, waits, then sends service 18 requests, whose replies carry a status
 * byte, and service 13 requests, which don't, parsing each reply with parseDtcResponse. For
 * modules whose acronym contains SRS a raw 13 query follows, decoded by hand. Codes gather in the
 * inherited codes and statuses lists, with syncResults called after each batch. The static fields
 * are shared by every instance.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class HyundaiKlineDtcReader extends DtcResponseParser {
    /**
     * Reported in upper-case hex under RESPONDED_HIGH_PIN when codes are found; a value of 13 is
     * stored as "D".
     */
    public static int highPin = 0;
    /**
     * Shared across instances: the first readCodes call that passes the header check clears it, so
     * only that call does the 5 s wait.
     */
    public static boolean klineWaitPending = true;
    public static final int[] pinValues = {8, 12, 13, 7};

    public HyundaiKlineDtcReader(EnhancedData store)
    {
        super(store);
    }

    @Override
    public boolean readCodes() {
        // The header is getHeaderSetCommand, then 80, requestId and F1; a requestId of 11 gives a
        // suffix of 8011F1. A rejected header returns false before any other request.
        if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getHeaderSetCommand() + "80" + store.requestId + "F1")) {
            if (klineWaitPending) {
                klineWaitPending = false;
                LogUtil.logInfo("Performing Kline 5 sec wait...");
                ObdUtils.sleepMillis(5000);
            }
            ObdUtils.sleepMillis(300);

            if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMIFP"))
            {
                ObdUtils.sleepMillis(100);
                // Its reply is not read.
                queryWithShortDelay("02 10 81");

                String result = queryWithShortDelay("04 18 00 FF 00");
                parseDtcResponse(result, true);

                // Negative response with code 12 (sub-function not supported)
                boolean noneFound = RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", result);
                result = queryWithShortDelay("04 18 01 FF 00");
                parseDtcResponse(result, true);
                // True when either of the first two requests got that negative reply.
                boolean isIso = noneFound || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", result);

                // Only when nothing was found so far and the module answered with code 12, the
                // same pair of requests is retried with 00, 40 and 80 as the fourth byte.
                if (codes.size() == 0 && isIso)
                {
                    parseDtcResponse(queryWithShortDelay("04 18 00 00 00"), true);
                    parseDtcResponse(queryWithShortDelay("04 18 01 00 00"), true);

                    parseDtcResponse(queryWithShortDelay("04 18 00 40 00"), true);
                    parseDtcResponse(queryWithShortDelay("04 18 01 40 00"), true);

                    parseDtcResponse(queryWithShortDelay("04 18 00 80 00"), true);
                    parseDtcResponse(queryWithShortDelay("04 18 01 80 00"), true);
                }
                codes.size();

                // Parsed without status, so parseDtcResponse expects ack 53 and two bytes per
                // code.
                parseDtcResponse(queryWithShortDelay("03 13 FF 00"), false);
                parseDtcResponse(queryWithShortDelay("03 13 00 00"), false);
                parseDtcResponse(queryWithShortDelay("03 13 40 00"), false);
                parseDtcResponse(queryWithShortDelay("03 13 80 00"), false);

                syncResults();

                // Try SRS as last attempt
                if (store.acronym.contains("SRS")) {
                    // The two commands short-circuit: the second is sent only when the first is
                    // accepted, and the SRS query only when both are.
                    if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMIF836")
                            && ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMSH686AF1"))
                    {
                        String srsDtcResponse = queryWithShortDelay("13");

                        // NO DATA or any 7F negative reply leaves the SRS result empty.
                        if (srsDtcResponse.contains("NO DATA") || srsDtcResponse.contains("NO DATA") || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", srsDtcResponse)) {

                        }
                        else
                        {
                            try
                            {
                                // Each line is split on the string 53; the tokens between the
                                // first 53 and any next one are kept, minus the last token. Lines
                                // without 53 are logged and skipped.
                                String[] statusResp = srsDtcResponse.split("\r");
                                ArrayList<String> statusArr = new ArrayList<>();
                                for (int i = 0; i < statusResp.length; i++)
                                {
                                    if (statusResp[i].contains("53")) {
                                        ArrayList<String> toks = tokenize(statusResp[i].split("53")[1]);
                                        statusArr.addAll(toks.subList(0, toks.size()-1));
                                    }
                                    else
                                    {
                                        LogUtil.logInfo("Invalid line - no pos ack : " + statusResp[i]);
                                    }
                                }

                                // Tokens are read in pairs, and an odd leftover token is dropped;
                                // five tokens give two codes.
                                int numDtc = statusArr.size() / 2;

                                for (int i = 0; i < numDtc; i++)
                                {
                                    int b1 = Integer.parseInt(statusArr.get(2 * i), 16);
                                    int b2 = Integer.parseInt(statusArr.get(2 * i + 1), 16);

                                    // A 00 00 pair is an empty slot and adds no code.
                                    if (b1 == 0 && b2 == 0)
                                        continue;

                                    String dtc = ObdUtils.toDtcCode(b1, b2);
                                    codes.add(dtc);
                                    // An empty status keeps statuses aligned index for index with
                                    // codes.
                                    statuses.add("");
                                }
                                syncResults();
                            }
                            catch (Exception ex)
                            {
                                // Bad hex or a short line ends decoding; codes added before the
                                // error stay, but syncResults is not called for them here.
                                LogUtil.logInfo("Error decoding response message: " + ex.getMessage());
                            }
                        }
                        codes.size();
                    }
                }

                // True when codes holds any entry, from any of the batches above.
                int numFound = codes.size() > 0 ? 1 : 0;

                if (numFound > 0) {
                    store.extraData.put("RESPONDED_HIGH_PIN", Integer.toHexString(highPin).toUpperCase(Locale.US));
                    return true;
                }

                return false;
            }
            else
                return false;
        }
        else {
            return false;
        }
    }

    /**
     * Decodes one service 18 or 13 reply and adds each code through addCode. With a status the ack
     * is 58 and each code takes three bytes; without, the ack is 53 and each code takes two.
     */
    public void parseDtcResponse(String result, boolean hasStatus)
    {
        String[] bytes;
        if (result.contains("NO DATA") || RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", result))
            return;

        try
        {
            bytes = ObdUtils.tokenizeResponse(result);
            int mult = hasStatus ? 3 : 2;

            if (bytes.length < 4) {
                LogUtil.logError("Response not long enough to process.");
                return;
            }
            // The ack is expected at token 3, or at token 4 when the first token is 80.
            int i = 3;
            if (bytes[0].equals("80")) {
                i++;
            }

            // Verify the response ack byte
            if ((hasStatus && !bytes[i].equals("58")) || (!hasStatus && !bytes[i].equals("53"))) {
                LogUtil.logError("No pos ack found");
                return;
            }

            // Parse number of DTCs reported
            if (bytes.length <= i+1) {
                LogUtil.logError("Not enough bytes to process response!! - maybe 0 codes");
                return;
            }
            // The count follows the ack, in hex; for example 02 means two codes.
            int num = Integer.parseInt(bytes[i + 1], 16);
            if (num == 0) {
                LogUtil.logError("No codes found - zero dtc's reported");
                return;
            }

            // get DTcs and status bytes
            List bytesArr = Arrays.asList(bytes);
            // With the ack at token 3, a count of 2 and a status, tokens 5 to 10 are taken. A
            // reply shorter than the count implies makes subList throw, which the catch logs.
            bytesArr = bytesArr.subList(i + 2, i + 2 + num * mult);
            bytes = (String[])bytesArr.toArray(new String[bytesArr.size()]);

            if (bytes.length != num * mult) {
                LogUtil.logError("Invalid response length");
                return;
            }

            for (int k = 0; k < num; k++)
            {
                // Tokens 01 and 23 are passed as 1 and 35.
                int byte1 = Integer.parseInt(bytes[mult * k + 0 ], 16);
                int byte2 = Integer.parseInt(bytes[mult * k + 1 ], 16);
                String dtc = ObdUtils.toDtcCode(byte1, byte2);
                String status = "";

                if (hasStatus) {
                    int statusVal = Integer.parseInt(bytes[mult * k + 2], 16);
                    status = DtcResponseParser.describeMonitorStatus(statusVal);
                }

                addCode(dtc, status, null);
            }
        }
        catch (Exception ex)
        {
            LogUtil.logInfo("Error decoding response: " + ex.getMessage());
        }
    }
}
