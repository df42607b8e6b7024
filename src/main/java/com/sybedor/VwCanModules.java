/*
 * Configures a module set for the CAN protocol only, listing vag-modules-tcs.xml.
 */
package com.sybedor;

public final class VwCanModules extends ModuleConfig {
    public VwCanModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.CAN };
        files = new String[] { "vag-modules-tcs.xml" };
    }
}
