package com.sybedor;

import java.util.Locale;

/**
 * Reads a Mercedes module on the MBISO K-line.
 */
public final class MbisoCodeReader extends DtcResponseParser {
    /** Set for the first module after a pin switch: the K-line needs a moment before it answers. */
    public static boolean waitPending;

    public MbisoCodeReader(EnhancedData store) {
        super(store);
    }

    /**
     * Addresses the module (header 80 + request id + F1, as KlineDtcReader), then reads its codes with KWP2000
     * ReadDiagnosticTroubleCodesByStatus ($18 00 FF00). True when codes were found.
     */
    @Override
    public final boolean isReady() {
        if (waitPending) {
            waitPending = false;
            ObdUtils.sleepMillis(1000);
        }
        String header = String.format(Locale.US, "%s80%sF1", AdapterCommands.getHeaderSetCommand(), this.store.requestId);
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
