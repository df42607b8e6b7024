package com.sybedor;

import java.util.Locale;

/**
 * Reads a BMW K-line module on the second (filtered) pass.
 */
public final class BmwKlineDtcReader extends DtcResponseParser {
    public BmwKlineDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Addresses the module (header B8 + request id + F1, as BmwFlags), then reads its codes with KWP2000
     * ReadDiagnosticTroubleCodesByStatus ($18 00 FF00). True when codes were found.
     */
    @Override
    public final boolean isReady() {
        String header = String.format(Locale.US, "%sB8%sF1", AdapterCommands.getHeaderSetCommand(), this.store.requestId);
        if (!((ObdAdapter) LogUtil.getActiveSession()).isOkResponse(header)) {
            return false;
        }
        try {
            return parseAbsCodes(queryWithShortDelay("1800FF00")) > 0;
        } catch (RuntimeException e) {
            LogUtil.logException("Error decoding KWP response", e);
            return false;
        }
    }
}
