/*
 * Configures Honda module scans: CAN protocol only, modules from Honda_CAN.xml.
 */
package com.sybedor;

public final class HondaCanModules extends ModuleConfig {
    public HondaCanModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.CAN };
        files = new String[] { "Honda_CAN.xml" };
    }
}
