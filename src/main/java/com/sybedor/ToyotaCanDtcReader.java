package com.sybedor;

/**
 * Reads a Toyota CAN module.
 */
public final class ToyotaCanDtcReader extends DtcResponseParser {
    public ToyotaCanDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Reads the module's codes over UDS. True when codes were found.
     */
    @Override
    public final boolean readCodes() {
        return readUdsModuleCodes();
    }
}
