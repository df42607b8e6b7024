package com.sybedor;

/**
 * Reads a VW K-line module.
 */
public final class Module1281Reader extends DtcResponseParser {
    public Module1281Reader(EnhancedData store) {
        super(store);
    }

    /**
     * Reads the module's codes over KWP2000 (header format byte 80). True when codes were found.
     */
    @Override
    public final boolean readCodes() {
        return readKwpModuleCodes("80");
    }
}
