package com.sybedor;

/**
 * Where the SDK's readers report (ReporterHolder.instance).
 */
public interface ResponseMarker {
    void performLexusKLineSkip();
}
