package com.sybedor;

/**
 * Reads a BMW K-line module on the second (filtered) pass.
 */
public final class BmwKlineDtcReader extends DtcResponseParser {
    public BmwKlineDtcReader(EnhancedData store) {
        super(store);
    }

    /**
     * Reads the module's codes over KWP2000 (header format byte B8). True when codes were found.
     */
    @Override
    public final boolean readCodes() {
        return readKwpModuleCodes("B8");
    }
}
