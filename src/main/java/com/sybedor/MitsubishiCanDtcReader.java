/*
 * Reads stored codes from one module over CAN. It points the adapter's header and flow control at
 * the module's ids, sends two requests and decodes the reply to the second.
 */
package com.sybedor;

public final class MitsubishiCanDtcReader extends DtcResponseParser {
    public MitsubishiCanDtcReader(EnhancedData enhancedData) {
        super(enhancedData);
    }

    @Override // com.sybedor.DtcResponseParser
    public final boolean readCodes() {
        boolean ready = false;
        // Each adapter setup command must answer OK; a failure ends the read with false before any
        // request is sent.
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getHeaderSetCommand() + this.store.requestId)) {
            return false;
        }
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getFlowControlCommand() + this.store.responseId)) {
            return false;
        }
        // The reply to this first request is not used.
        queryWithLongDelay("1092");
        String response = queryWithLongDelay("1800FF00");
        try {
            // True only when at least one code decodes; zero codes and a decoding exception both
            // give false.
            if (parseAbsCodes(response) > 0) {
                ready = true;
            }
            return ready;
        } catch (Exception e) {
            LogUtil.logInfo("Error decoding Mitsubishi response");
            return false;
        }
    }
}
