/*
 * Ties the VPW protocol to the module definitions in Chrysler_VPW.xml.
 */
package com.sybedor;

public final class ChryslerLegacyModules extends ModuleConfig {
    public ChryslerLegacyModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.VPW };
        files = new String[] { "Chrysler_VPW.xml" };
    }
}
