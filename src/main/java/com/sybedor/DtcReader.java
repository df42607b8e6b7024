/*
 * Reads stored trouble codes from one module over the active adapter session and records them
 * through the parser base class. readCodes takes one of two paths. When the store's extraData has
 * "isExtCAN", each request is prefixed with requestId by buildCommand and passed to
 * handleResponse; a second, status-record read runs only if nothing was found and a negative reply
 * was seen. Otherwise readCodes sets the adapter header and flow-control IDs and sends bare
 * requests. Before each status-record read, a reply is probed to set hasExtendedData, which
 * decides where a code's two bytes sit in each four-byte record. That read is wrapped in echo-on
 * and echo-off commands.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DtcReader extends DtcResponseParser {
    /**
     * Set to true by handleResponse when a reply matches the negative pattern with 11 after the 7F
     * and one more byte. This class never clears it, and readCodes uses it to gate the fallback
     * read.
     */
    public boolean negativeResponse = false;
    /**
     * Chooses the byte offsets inside each four-byte record: true reads the record's first two
     * bytes, false skips one byte and reads the next two.
     */
    public boolean hasExtendedData = false;

    public DtcReader(EnhancedData enhancedData) {
        super(enhancedData);
    }

    /**
     * Returns whether codes holds any entry when the chosen path finishes. On the non-extended
     * path, a header or flow-control command that is not answered OK ends the method with false
     * before any code request is sent.
     */
    @Override
    public final boolean readCodes() {
        // These five requests go out in this fixed order. The last three pass a status label that
        // parseStatusCodes receives with the reply; the first two pass an empty one.
        if (this.store.extraData.containsKey("isExtCAN")) {
            handleResponse(queryWithLongDelay(buildCommand("0113")), "");
            handleResponse(queryWithLongDelay(buildCommand("0213B0")), "");
            handleResponse(queryWithLongDelay(buildCommand("021380")), "CURRENT/HISTORY");
            handleResponse(queryWithLongDelay(buildCommand("021381")), "CURRENT");
            handleResponse(queryWithLongDelay(buildCommand("021382")), "HISTORY");
            // The fallback read runs only when those five requests added no code and at least one
            // reply was the negative kind.
            if (this.codes.size() <= 0 && this.negativeResponse) {
                String extendedDataReply = queryWithLongDelay(buildCommand("0322FF00"));
                if (!ObdUtils.isErrorResponse(extendedDataReply)) {
                    ArrayList replyBytes = new ArrayList();
                    replyBytes.addAll(Arrays.asList(extendedDataReply.split(" ")));
                    if (replyBytes.size() > 4) {
                        // A first token longer than two characters is dropped before echo
                        // stripping, so the probed value sits at index 4 here but at index 3 on
                        // the other path, which drops nothing.
                        if (!((String) replyBytes.get(0)).isEmpty() && ((String) replyBytes.get(0)).length() > 2) {
                            replyBytes.remove(0);
                        }
                        stripEcho(this.store.requestId, replyBytes);
                        stripEcho("10", replyBytes);
                        try {
                            // A value of 2 or more at that index selects extended records, and a
                            // non-hex token gives false. If the reply has four or fewer tokens,
                            // hasExtendedData keeps its earlier value.
                            this.hasExtendedData = Integer.parseInt((String) replyBytes.get(4), 16) >= 2;
                        } catch (NumberFormatException unused) {
                            this.hasExtendedData = false;
                        }
                    }
                    ((LogDelegate) ReporterHolder.instance).getClass();
                    FileLogger.logDebug("ED2:".concat(Boolean.toString(this.hasExtendedData)));
                }
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOnCommand());
                // A null normalized reply skips decoding and syncResults, but echo is still turned
                // off below.
                String[] normalizeResponse = DtcResponseParser.normalizeResponse(queryWithLongDelay(buildCommand("031902AF")));
                if (normalizeResponse != null) {
                    boolean extended = this.hasExtendedData;
                    // This works out to 0 when extended and 1 otherwise, with secondOffset 1 or 2,
                    // so the bytes read are at base+0 and base+1, or at base+1 and base+2.
                    int firstOffset = (extended ? 1 : 0) ^ 1;
                    int secondOffset = extended ? 1 : 2;
                    int parseInt = Integer.parseInt(normalizeResponse[0], 16);
                    LogUtil.logInfo("UDS Expected length is: " + parseInt);

                    // Records are four tokens after a three-token lead, bounded by both the length
                    // declared in the first token and the tokens actually present. Example: a
                    // first token of 0B (11) with 13 tokens gives min(11, 12) = 11, and (11 - 3) /
                    // 4 = 2 records, at bases 5 and 9 with status tokens at 8 and 12.
                    int count = ((Math.min(parseInt, normalizeResponse.length - 1) - 3) / 4);
                    for (int index = 0; index < count; index++) {
                        int base = (index * 4) + 5;
                        int statusIndex = (index * 4) + 8;
                        // Decoding stops once the reply has no token at this record's status
                        // index.
                        if (normalizeResponse.length <= statusIndex) {
                            LogUtil.logInfo("Invalid index for UTC code");
                            break;
                        }
                        int firstByte = Integer.parseInt(normalizeResponse[base + firstOffset], 16);
                        int secondByte = Integer.parseInt(normalizeResponse[base + secondOffset], 16);
                        String statusText = DtcResponseParser.udsStatusText(Integer.valueOf(Integer.parseInt(normalizeResponse[statusIndex], 16)));
                        String format = String.format(Locale.US, "%s", ObdUtils.toDtcCode(firstByte, secondByte));
                        LogUtil.logInfo("Code Found ".concat(format));
                        // A record that formats as P0000 is logged but not added.
                        if (!format.contains("P0000")) {
                            addCode(format, statusText, null);
                        }
                    }
                    syncResults();
                }
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOffCommand());
            }
            return this.codes.size() > 0;
        }
        // On the non-extended path, the header is set to requestId and flow control to responseId,
        // and both must reply OK before anything is read.
        String headerCommand = AdapterCommands.getHeaderSetCommand() + this.store.requestId;
        if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCommand)) {
            StringBuilder sb = new StringBuilder();
            sb.append(AdapterCommands.getFlowControlCommand());
            sb.append(this.store.responseId);
            if (((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(sb.toString())) {
                // This reply is handled before the probe below updates hasExtendedData in this
                // call.
                parseAbsCodes(queryWithLongDelay("1800FF00"));
                String extendedDataReply = queryWithLongDelay("22FF00");
                if (!ObdUtils.isErrorResponse(extendedDataReply)) {
                    ArrayList replyBytes = new ArrayList();
                    replyBytes.addAll(Arrays.asList(extendedDataReply.split(" ")));
                    if (replyBytes.size() > 4) {
                        stripEcho(this.store.responseId, replyBytes);
                        stripEcho("10", replyBytes);
                        try {
                            // Without the header-token removal done on the other path, the same
                            // probe value is read at index 3.
                            this.hasExtendedData = Integer.parseInt((String) replyBytes.get(3), 16) >= 2;
                        } catch (NumberFormatException unused) {
                            this.hasExtendedData = false;
                        }
                    }
                    ((LogDelegate) ReporterHolder.instance).getClass();
                    StringBuilder logText = new StringBuilder("ED2:");
                    logText.append(Boolean.toString(this.hasExtendedData));
                    FileLogger.logDebug(logText.toString());
                }
                // Both requests are sent in this order and each reply is decoded on its own; codes
                // from both accumulate before the single check at the end.
                String[] requests = {"19028F", "1902AF"};
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOnCommand());
                for (int request = 0; request < 2; request++) {
                    String codesReply = queryWithLongDelay(requests[request]);
                    // Replies judged empty or OK by isEmptyOrOk are skipped.
                    if (!DtcResponseParser.isEmptyOrOk(codesReply)) {
                        ArrayList codesReplyBytes = new ArrayList(Arrays.asList(codesReply.split(" ")));
                        // A reply is decoded unless it matches the negative pattern, with 7F
                        // within the first few tokens, and its first "7F" token also sits before
                        // index 4. A 7F at index 4 or later is taken as data.
                        if (!RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?", codesReply) || codesReplyBytes.indexOf("7F") >= 4) {
                            String[] parseResponseLine = ObdResponseParser.parseResponseLine(codesReply);
                            boolean extended = this.hasExtendedData;
                            int firstOffset = (extended ? 1 : 0) ^ 1;
                            int secondOffset = extended ? 1 : 2;
                            int expectedLength = Integer.parseInt(parseResponseLine[0], 16);
                            LogUtil.logInfo("UDS Expected length is: " + expectedLength);

                            // The record count is worked out as on the other path, but records
                            // start at base 4 with the status at base + 3. Example: a first token
                            // of 07 with 9 tokens gives (min(7, 8) - 3) / 4 = 1 record, using
                            // tokens 4 to 7.
                            int count = ((Math.min(expectedLength, parseResponseLine.length - 1) - 3) / 4);
                            for (int index = 0; index < count; index++) {
                                int base = (index * 4) + 4;
                                int statusIndex = (index * 4) + 7;
                                if (parseResponseLine.length < statusIndex) {
                                    LogUtil.logInfo("Invalid index for UTC code");
                                    break;
                                }
                                int firstByte = Integer.parseInt(parseResponseLine[base + firstOffset], 16);
                                int secondByte = Integer.parseInt(parseResponseLine[base + secondOffset], 16);
                                String statusText = DtcResponseParser.udsStatusText(Integer.valueOf(Integer.parseInt(parseResponseLine[statusIndex], 16)));
                                String dtcCode = ObdUtils.toDtcCode(firstByte, secondByte);
                                LogUtil.logInfo("Code Found ".concat(dtcCode));
                                if (!dtcCode.contains("P0000")) {
                                    addCode(dtcCode, statusText, null);
                                }
                            }
                            syncResults();
                        }
                    }
                }
                ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOffCommand());
                if (this.codes.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorts one reply. A reply matching the pattern with 11 only raises negativeResponse; anything
     * else goes to parseStatusCodes with the given status label. Any exception from either step is
     * logged and swallowed, so one bad reply does not stop the request sequence in readCodes.
     */
    public final void handleResponse(String response, String status) {
        try {
            if (Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(11).*(\\s)?(>)?").matcher(response).matches()) {
                this.negativeResponse = true;
            } else {
                parseStatusCodes(response, status);
            }
        } catch (Exception e) {
            LogUtil.logException("Error decoding response", e);
        }
    }

    /**
     * Prefixes the request with requestId, so a requestId "X" and request "0113" give "X0113".
     */
    public final String buildCommand(String request) {
        return String.format(Locale.US, "%s%s", this.store.requestId, request);
    }

    /**
     * Callers only call this after checking that the list holds more than four tokens, so index 0
     * exists. Example: echo "10" with a first token "10" removes that token, while a first token
     * "0B" stays.
     */
    public static void stripEcho(String echo, ArrayList tokens) {
        // Removes the first token only if its hex value equals echo read as hex, with spaces
        // ignored. Either side being empty leaves the list unchanged, and a non-hex token throws
        // NumberFormatException to the caller.
        if (((String) tokens.get(0)).isEmpty() || echo.isEmpty() || Integer.parseInt((String) tokens.get(0), 16) != Integer.parseInt(echo.replace(" ", ""), 16)) {
            return;
        }
        tokens.remove(0);
    }
}
