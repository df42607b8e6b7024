package com.sybedor;

/**
 * Reads a Honda CAN module.
 */
public final class HondaCanDtcReader extends DtcResponseParser {
    public HondaCanDtcReader(EnhancedData store) {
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
