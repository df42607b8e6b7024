package com.sybedor;

/**
 * Reads a BMW CAN module.
 */
public final class BmwCanDtcReader extends DtcResponseParser {
    public BmwCanDtcReader(EnhancedData store) {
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
