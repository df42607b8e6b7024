/*
 * Reads Mitsubishi trouble codes by sending the adapter a fixed command sequence and decoding
 * reply bits against a ResponseTable. readCodes sends the setup commands and queries one two-digit
 * hex message per table row. It maps each set bit of a reply's first byte to a table entry. It
 * then sends a closing command, waits five seconds and copies the collected lists into the
 * EnhancedData store.
 */
package com.sybedor;

import java.util.Locale;

public final class MitsubishiDtcScan extends DtcResponseParser {

    /**
     * Static, so the one-time five-second wait in readCodes happens only on the first call in the
     * process, until something sets this back to true.
     */
    public static boolean firstKlineWait = true;

    /**
     * Creates a new MitsubishiDtcScan object.
     *
     * @param info provided dtc store of information
     */
    public MitsubishiDtcScan(EnhancedData info) {
        super(info);
    }

    /**
     * method that gets the state for mitsubishi and then requests and processes for results
     *
     * @return true if any codes were found and false otherwise
     */
    @Override
    public final boolean readCodes() {
        boolean success = false;
        // Without a baud_hex entry the method returns false before sending any adapter command and
        // leaves the store untouched.
        String baud = (String) this.store.extraData.get("baud_hex");
        if (baud == null) {
            return false;
        }
        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse("LMSO10");
        String command = String.format(Locale.US, "%s%s", "LMKB", baud);
        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(command);

        if (firstKlineWait) {
            firstKlineWait = false;
            LogUtil.logInfo("Performing Kline 5 sec wait...");
            ObdUtils.sleepMillis(5000);
        }

        String cmd = "LMIF8" + this.store.requestId;

        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);

        ResponseTable table = (ResponseTable) this.store.dataMap.get("dtcBitKey");
        Iterable<Integer> messagesToSend = ResponseTable.getRowIndices(table);
        int correctResponses = 0;

        for (int x : messagesToSend) {
            String message = String.format(Locale.US, "%02X", x);
            ObdUtils.sleepMillis(100);
            String response = queryCommand(message);
            if (response != null && !response.contains("NO DATA")) {
                String[] hexData = ObdUtils.tokenizeResponse(response);
                if (hexData.length != 0 && hexData[0].length() != 0) {
                    correctResponses = correctResponses + 1;
                    // Only the first reply byte is decoded, as a bitmask read from bit 0 up. A
                    // first byte of "05" gives pid 5, so bits 0 and 2 are set and entries (0, x)
                    // and (2, x) are looked up.
                    int pid = Integer.parseInt(hexData[0], 16);
                    for (int count = 0; count < 8; count++) {

                        if ((pid >> count & 0x01) == 1) {
                            BitInfo dataBit = table.getEntry(count, x);
                            if (!dataBit.code.isEmpty()) {
                                // A code already collected is skipped whole, so its first status
                                // and description win and the three lists stay index-aligned.
                                if (!this.codes.contains(dataBit.code)) {
                                    this.codes.add(dataBit.code);
                                    this.statuses.add(dataBit.status);
                                    this.descriptions.add(dataBit.description);
                                }
                            }
                        }
                    }
                } else {
                    LogUtil.logInfo("Invalid message length!!");
                }
            }
        }
        // Stores, as a decimal string, how many rows gave a reply with a non-empty first token,
        // whether or not any bit matched.
        this.store.extraData.put("mitsu_pos", Integer.toString(correctResponses));

        cmd = "LMSO11";
        ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd);

        LogUtil.logInfo("5 Sec Wait");
        ObdUtils.sleepMillis(5000);
        this.store.codes = this.codes;
        this.store.descriptions = this.descriptions;
        this.store.statuses = this.statuses;
        if (this.codes.size() > 0) {
            success = true;
        }
        return success;
    }
}
