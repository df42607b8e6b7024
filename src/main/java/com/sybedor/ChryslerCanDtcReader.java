/*
 * Reads trouble codes from a Chrysler module over CAN, picking 29-bit or 11-bit addressing from
 * the store's extraData. Each path first sets the adapter's header and flow-control addresses from
 * the store's requestId and responseId, and returns false if either command fails. The 29-bit path
 * sends UDS code requests and falls back to a KWP2000 request after a code 11 negative response.
 * The 11-bit path tries KWP2000 first and then a UDS request. Replies go to the inherited
 * parseUdsCodes and parseAbsCodes.
 */
package com.sybedor;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ChryslerCanDtcReader extends DtcResponseParser {

    public ChryslerCanDtcReader(EnhancedData store) {
        super( store );
    }

    /**
     * True only when extraData exists and its "pins" value is exactly "3B"; a missing map or key
     * gives false.
     */
    public final boolean is3BPins() {
        return this.store.extraData != null && this.store.extraData.get("pins") != null
                && ((String) this.store.extraData.get("pins")).equals("3B");
    }

    /**
     * Checks the 29-bit flag first, which also covers the null check on extraData, then requires a
     * "pins" value of "CD".
     */
    public final boolean isCdPins() {
        return this.is29BitBus() && this.store.extraData.get("pins") != null
                && ((String) this.store.extraData.get("pins")).equals("CD");
    }

    /**
     * Only the presence of the "bus29bit" key matters; its value is not read here.
     */
    public final boolean is29BitBus() {
        return this.store.extraData != null && this.store.extraData.get("bus29bit") != null;
    }

    @Override
    public final boolean readCodes() {
        String headerCommand, flowCommand;

        if (this.store.extraData != null && this.store.extraData.containsKey("bus29bit")) { // handle 29bit addresses
            ObdAdapter controller = (ObdAdapter)LogUtil.getActiveSession();
            // With requestId 10 and responseId 20 the header is 18DA10F1 and the flow-control
            // address 18DAF120, each after its adapter prefix.
            headerCommand = String.format(Locale.US,"%s18DA%sF1",
                    AdapterCommands.getHeaderSetCommand(), this.store.requestId);
            if (!controller.isOkResponse(headerCommand))
                return false;
            flowCommand = String.format(Locale.US,"%s18DAF1%s",
                    AdapterCommands.getFlowControlCommand(), this.store.responseId);
            if (!controller.isOkResponse(flowCommand))
                return false;

            // send short code request
            String resp = queryCommand("19 02 0C");
            // Only a literal NO DATA skips parsing; a negative reply is still passed to
            // parseUdsCodes.
            boolean noData = resp.contains("NO DATA");

            // negative response with code 11
            boolean failedProper = RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(11).*(\\s)?(>)?", resp);

            // we got data back
            if (!noData) {
                parseUdsCodes(resp);
            }

            // switch diagnostic session
            queryCommand("10 03");

            // request for uds current codes
            String resp2 = queryCommand("19 02 0D");
            noData = resp2.contains("NO DATA");

            // check for failure
            boolean failedCurrent = RegexUtil.matches("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(11).*(\\s)?(>)?", resp2);
            if (!noData)
                parseUdsCodes(resp2);

            // The KWP2000 fallback runs only when either UDS request came back as a 7F negative
            // response with code 11.
            if (failedProper || failedCurrent) {
                try {
                    // request to relevant KWP2000 session
                    queryCommand("1092");

                    ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOffCommand());
                    // The request is sent between the adapter's echo-off and echo-on commands, and
                    // the results of those commands are ignored.
                    String resp3 = queryCommand("1800FF00");
                    ((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(AdapterCommands.getEchoOnCommand());

                    // Here any 7F negative response counts as no data, whatever its code, as does
                    // NO DATA.
                    boolean noData3 = resp3.contains("NO DATA") || Pattern.compile("^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s.*(\\s)?(>)?").matcher(resp3).matches();
                    if (!noData3) {
                        parseAbsCodes(resp3);
                    }
                    return true;

                } catch (Exception e) {
                    // Exceptions from the fallback are logged and the read still reports success.
                    LogUtil.logException("Error decoding KWP2000 on 29bit ", e);
                    return true;
                }
            }
            // Once both setup commands succeed, the 29-bit path returns true whether or not any
            // codes were found.
            return true;
        } else { // handle normal 11Bit addresses
            // Without the 29-bit flag the id is appended directly to the header prefix, with no
            // 18DA framing.
            headerCommand = AdapterCommands.getHeaderSetCommand() + this.store.requestId;
            if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(headerCommand))
                return false;
            flowCommand = AdapterCommands.getFlowControlCommand() + this.store.responseId;
            if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(flowCommand)) {
                return false;
            }
            // Both requests use the long-delay query, and the reply to 1092 is discarded.
            queryWithLongDelay("1092");
            String resp = queryWithLongDelay("1800FF00");

            // noData also covers a reply starting with a tab and 7F. It only decides whether a
            // parse exception ends the read with false.
            boolean noData = resp.contains("NO DATA") || resp.startsWith("\t7F");

            try {
                // A positive count ends the read. A zero count, or an exception on an empty reply,
                // falls through to the UDS request below.
                if (parseAbsCodes(resp) > 0) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.logException("Error decoding response", e);
                if (!noData) {
                    return false;
                }
            }

            // The UDS request is wrapped in echo-on then echo-off, the reverse order of the 29-bit
            // fallback.
            ObdAdapter controller = (ObdAdapter)LogUtil.getActiveSession();
            String cmd2 = AdapterCommands.getEchoOnCommand();
            controller.isOkResponse( cmd2 );

            // send more generic request
            String resp2 = queryWithLongDelay("19028F");

            // restore echo state
            cmd2 = AdapterCommands.getEchoOffCommand();
            controller.isOkResponse( cmd2 );

            // Any nonzero count from parseUdsCodes counts as success; otherwise the method returns
            // false.
            if (parseUdsCodes(resp2) != 0) {
                return true;
            }
        }

        return false;
    }
}
