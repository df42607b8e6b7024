/*
 * Addresses a module with a header built from the header-set prefix, "6C", the request id and
 * "F1". It then sends two status queries, each retried on no data, and passes their responses to
 * parseStatusFlags.
 */
package com.sybedor;

import java.util.Locale;

/**
 * DtcResponseParser that reads DTCs after setting a 6C header
 *
 */
public final class HeaderDtcReader extends DtcResponseParser {

    /**
     * Instantiate a new HeaderDtcReader
     *
     * @param store module to read
     */
    public HeaderDtcReader(EnhancedData store) {
        super(store);
    }

    @Override
    public final boolean readCodes() {

        String cmd = String.format(Locale.US, "%s6C%sF1", AdapterCommands.getHeaderSetCommand(),
                this.store.requestId);

        // The only false result comes from the adapter rejecting the header.
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(cmd)) {
            return false;
        }

        // Each query has its own try block, so a failure decoding the first response does not skip
        // the second query.
        try {
            String response = queryRetryNoData("1912FF00");
            parseStatusFlags(response);
        } catch (Exception e) {
            LogUtil.logException("Error decoding response", e);
        }
        try {
            String response = queryRetryNoData("19DAFF00");
            parseStatusFlags(response);
        } catch (Exception e) {
            LogUtil.logException("Error decoding response", e);
        }
        // Returns true whenever the header was accepted, even if no codes were found.
        return true;
    }
}
