/*
 * Configures a module set for the CAN protocol only, listing the single file Toyota_CAN.xml.
 */
package com.sybedor;

public final class ToyotaCanModules extends ModuleConfig {
    public ToyotaCanModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.CAN };
        files = new String[] { "Toyota_CAN.xml" };
    }
}
