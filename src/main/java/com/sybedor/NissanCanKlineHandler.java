/*
 * Reads Nissan module codes over CAN after setting the request-id header and response-id flow
 * control. It first sends "10C0" and parses the "17FF00" reply with parseNissanCodes. Only when
 * that returns 0 does it turn echo on and parse two "19 02" queries with parseUdsCodes.
 */
package com.sybedor;

/**
 * Reads Nissan CAN DTCs, switching to Nissan UDS when needed
 *
 */
public final class NissanCanKlineHandler extends DtcResponseParser {

    /**
     * Initialize exactly similar to superclass
     * @param store module to read
     */
    public NissanCanKlineHandler(EnhancedData store) {
        super(store);
    }

    /**
     * Launch request
     */
    @Override
    public final boolean readCodes() {
        LogUtil.logInfo("Reading Nissan CAN");

        String cmd = AdapterCommands.getHeaderSetCommand() + store.requestId;
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) return false;

        cmd = AdapterCommands.getFlowControlCommand() + store.responseId;
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) return false;

        // The reply to "10C0" is discarded; only the later queries are parsed.
        queryWithLongDelay("10C0");
        try {
            String sr = queryWithLongDelay("17FF00");
            int supported = parseNissanCodes(sr);
            // A non-zero result from parseNissanCodes returns at once, so the UDS queries never
            // run.
            if (supported != 0) {
                return true;
            }

            // Perform the switch to Nissan UDS
            LogUtil.logInfo("Switching to Nissan UDS");
            String cmd2 = AdapterCommands.getEchoOnCommand();
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd2);

            sr = queryCommand("19 02 0C");
            parseUdsCodes(sr);

            // "10 03" is sent between the two status-mask queries, and its reply is ignored.
            queryCommand("10 03");

            sr = queryCommand("19 02 2F");
            parseUdsCodes(sr);


            String cmd1 = AdapterCommands.getEchoOffCommand();
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd1);

        } catch (Exception e) {
            // Echo is also turned off here, so an exception after echo-on does not leave it
            // enabled.
            LogUtil.logException("Error decoding response", e);
            ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOffCommand());
        }
        // The result counts codes found by either pass.
        return codes.size() > 0;
    }
}
