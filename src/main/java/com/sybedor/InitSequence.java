package com.sybedor;

/**
 * Reads a Honda CAN module.
 */
public final class InitSequence extends DtcResponseParser {
    public InitSequence(EnhancedData store) {
        super(store);
    }

    /**
     * Addresses the module (header = request id, flow control = response id), then reads the
     * codes it reports with UDS ReadDTCInformation ($19 02, all status bits). True when codes
     * were found.
     */
    @Override
    public final boolean isReady() {
        ObdAdapter adapter = (ObdAdapter) LogUtil.getActiveSession();
        if (!adapter.isOkResponse(AdapterCommands.getHeaderSetCommand() + this.store.requestId)) {
            return false;
        }
        if (!adapter.isOkResponse(AdapterCommands.getFlowControlCommand() + this.store.responseId)) {
            return false;
        }
        try {
            return parseUdsCodes(queryWithShortDelay("1902FF")) > 0;
        } catch (RuntimeException e) {
            LogUtil.logException("Error decoding UDS response", e);
            return false;
        }
    }
}
