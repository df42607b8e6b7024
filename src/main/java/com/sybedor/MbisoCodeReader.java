package com.sybedor;

/**
 * Reads a Mercedes module on the MBISO K-line.
 */
public final class MbisoCodeReader extends DtcResponseParser {
    /** Set for the first module after a pin switch: the K-line needs a moment before it answers. */
    public static boolean waitPending;

    public MbisoCodeReader(EnhancedData store) {
        super(store);
    }

    /**
     * Reads the module's codes over KWP2000 (header format byte 80). True when codes were found.
     */
    @Override
    public final boolean readCodes() {
        if (waitPending) {
            waitPending = false;
            ObdUtils.sleepMillis(1000);
        }
        return readKwpModuleCodes("80");
    }
}
