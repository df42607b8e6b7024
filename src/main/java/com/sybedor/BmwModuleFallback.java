/*
 * Sets ISO as the BMW fallback protocol, using bmw-modules.xml.
 */
package com.sybedor;

public final class BmwModuleFallback extends ModuleConfig {
    public BmwModuleFallback() {
        protocols = new ObdProtocolType[] { ObdProtocolType.ISO };
        files = new String[] { "bmw-modules.xml" };
    }
}
