package com.sybedor;

/**
 * Reads one module's trouble codes; each implementer decides what a true result means.
 */
public interface ModuleCodeReader {
    boolean readCodes();

}
