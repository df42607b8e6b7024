package com.sybedor;

/**
 * Reads a Ford or Mazda CAN module.
 */
public final class FordCanDtcReader extends DtcResponseParser {
    public FordCanDtcReader(EnhancedData store) {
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
