package com.sybedor;

/**
 * Reads a Ford or Mazda module on J1850 PWM.
 */
public final class FordPwmDtcReader extends DtcResponseParser {
    public FordPwmDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Reads the module's codes over KWP2000 (header format byte C4). True when codes were found.
     */
    @Override
    public final boolean readCodes() {
        return readKwpModuleCodes("C4");
    }
}
