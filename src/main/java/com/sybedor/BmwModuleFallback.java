package com.sybedor;

public final class BmwModuleFallback extends ModuleConfig {
    public BmwModuleFallback() {
        // A single ISO table, read from bmw-modules.xml.
        protocols = new ProtocolType[] { ProtocolType.ISO };
        files = new String[] { "bmw-modules.xml" };
    }
}
