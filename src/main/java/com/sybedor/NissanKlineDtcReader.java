package com.sybedor;

/**
 * Reads a Nissan K-line module.
 */
public final class NissanKlineDtcReader extends DtcResponseParser {
    public NissanKlineDtcReader(EnhancedData store) {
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
