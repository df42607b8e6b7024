/*
 * Reads stored trouble codes from one vehicle module through the shared active session. It first
 * points requests at the module's request and response IDs, then tries three status-report
 * requests that the parent's parseUdsCodes handles. If those find nothing, it falls back to six
 * older-style requests whose replies are parsed here into code and status pairs stored on the
 * EnhancedData. It returns true as soon as any step yields codes, and false otherwise.
 */
package com.sybedor;

import java.util.ArrayList;
import java.util.Arrays;

public final class DtcScanner extends DtcResponseParser {
    public DtcScanner(EnhancedData enhancedData) {
        super(enhancedData);
    }

    @Override
    public final boolean readCodes() {
        Boolean hasCodes;
        String headerCommand = AdapterCommands.getHeaderSetCommand() + this.store.requestId;
        // Both setup commands must answer OK; otherwise no request is sent and the method reports
        // no codes.
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCommand)) {
            return false;
        }
        String flowControlCommand = AdapterCommands.getFlowControlCommand() + this.store.responseId;
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(flowControlCommand)) {
            return false;
        }
        // If the reply to 10 90 matches 7F, then any byte, then 12 (after an optional header and
        // up to three bytes), 10 03 is sent as well; its reply is not used.
        if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(12).*(\\s)?(>)?", queryWithLongDelay("10 90"))) {
            queryWithLongDelay("10 03");
        }
        // The three requests are tried in order, and the first one that parses more than zero
        // codes ends the scan.
        if (parseUdsCodes(queryWithLongDelay("19 02 0C")) > 0) {
            return true;
        }
        if (parseUdsCodes(queryWithLongDelay("19 02 08")) > 0) {
            return true;
        }
        if (parseUdsCodes(queryWithLongDelay("19 02 09")) > 0) {
            return true;
        }
        // Each fallback request is sent with FF first. A 7F … 31 reply triggers retries with FF
        // replaced by 00, 40 and then 80, stopping at the first reply that does not match. For
        // example, 18 02 FF 00 becomes 18 02 00 00 and then 18 02 40 00.
        String[] requests = {"18 00 FF 00", "18 01 FF 00", "18 02 FF 00", "18 20 FF 00", "18 40 FF 00", "18 60 FF 00"};
        String[] statusMasks = {"00", "40", "80"};
        for (int i = 0; i < 6; i++) {
            String request = requests[i];
            String response = queryWithLongDelay(request);
            if (RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(31).*(\\s)?(>)?", response)) {
                for (int j = 0; j < 3; j++) {
                    response = queryWithLongDelay(request.replace("FF", statusMasks[j]));
                    if (!RegexUtil.matchesTrimmed("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(31).*(\\s)?(>)?", response)) {
                        break;
                    }
                }
            }
            // Only the last reply tried is judged. NO DATA or a leading 7F means there are no
            // codes; otherwise a 58 anywhere in the text means there are.
            if (response.contains("NO DATA")) {
                hasCodes = Boolean.FALSE;
            } else if (response.startsWith("7F")) {
                hasCodes = Boolean.FALSE;
            } else {
                hasCodes = Boolean.valueOf(response.indexOf("58") >= 0);
            }
            if (hasCodes.booleanValue()) {
                String cleaned = response.replace(">", "").replace("\r", " ").replace("  ", " ").trim();
                // Drop a leading 3- or 8-character header
                if (RegexUtil.matches("^([A-F,a-f,0-9]{3})\\s.*|^([A-F,a-f,0-9]{8})\\s.*", cleaned)) {
                    cleaned = cleaned.substring(cleaned.indexOf(" ")).trim();
                }
                ArrayList<String> bytes = new ArrayList<>(Arrays.asList(cleaned.split(" ")));
                // Mask the first byte of every 8-byte frame
                if (bytes.size() > 8) {
                    for (int j = 0; j < bytes.size(); j += 8) {
                        bytes.set(j, "XX");
                    }
                }
                // After padding is stripped, the byte following the first 58 is the code count in
                // hex. For example, 58 02 followed by six bytes holds two codes.
                ArrayList payload = new ArrayList(Arrays.asList(ObdResponseParser.stripPadding(bytes)));
                int index = payload.indexOf("58");
                int codeCount = Integer.parseInt((String) payload.get(index + 1), 16);
                // A count of zero moves on to the next request.
                if (codeCount != 0) {
                    index += 2;
                    ArrayList codeBytes = new ArrayList();
                    int end = (codeCount * 3) + index;
                    // If fewer than count × 3 bytes follow, the reply is ignored instead of being
                    // read past its end; two codes need six bytes.
                    if (end <= payload.size()) {
                        codeBytes.addAll(payload.subList(index, end));
                        // Each code takes two bytes followed by a status byte
                        for (int j = 0; j < codeCount; j++) {
                            int offset = j * 3;
                            // In each triple, bytes 0 and 1 form the code and byte 2 goes to
                            // describeMonitorStatus; the third code starts at offset 6.
                            addCode(ObdUtils.toDtcCode(Integer.parseInt((String) codeBytes.get(offset), 16), Integer.parseInt((String) codeBytes.get(offset + 1), 16)), describeMonitorStatus(Integer.valueOf(Integer.parseInt((String) codeBytes.get(offset + 2), 16))), null);
                        }
                        // The collected code and status lists are copied onto the store before the
                        // result is decided.
                        EnhancedData enhancedData = this.store;
                        ArrayList foundCodes = this.codes;
                        enhancedData.codes = foundCodes;
                        enhancedData.statuses = this.statuses;
                        if (foundCodes.size() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
