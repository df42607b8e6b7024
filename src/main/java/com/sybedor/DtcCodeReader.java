package com.sybedor;

/**
 * Reads a Toyota CAN module.
 */
public final class DtcCodeReader extends DtcResponseParser {
    public DtcCodeReader(EnhancedData store) {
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
