package com.sybedor;

/**
 * A single boolean query; each implementer decides what counts as ready.
 */
public interface ScanReadiness {
    boolean isReady();

}
