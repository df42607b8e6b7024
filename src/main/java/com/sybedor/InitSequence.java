package com.sybedor;

/**
 * Reads a Honda CAN module.
 */
public final class InitSequence extends DtcResponseParser {
    public InitSequence(EnhancedData store) {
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
