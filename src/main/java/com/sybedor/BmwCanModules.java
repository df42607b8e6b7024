/*
 * Ties the CAN protocol to the module definitions in bmw-modules.xml.
 */
package com.sybedor;

public final class BmwCanModules extends ModuleConfig {
    public BmwCanModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.CAN };
        files = new String[] { "bmw-modules.xml" };
    }
}
