package com.sybedor;

import java.util.Locale;

/**
 * Reads a Ford or Mazda module on J1850 PWM.
 */
public final class SpecialProtocolDtcReader extends DtcResponseParser {
    public SpecialProtocolDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Addresses the module (header C4 + request id + F1, the PWM physical-addressing header), then reads its codes with KWP2000
     * ReadDiagnosticTroubleCodesByStatus ($18 00 FF00). True when codes were found.
     */
    @Override
    public final boolean isReady() {
        String header = String.format(Locale.US, "%sC4%sF1", AdapterCommands.getHeaderSetCommand(), this.store.requestId);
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
