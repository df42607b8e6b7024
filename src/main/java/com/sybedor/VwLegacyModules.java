/*
 * Configures a module set for the ISO protocol, listing the same vag-modules-tcs.xml as the CAN
 * set.
 */
package com.sybedor;

public final class VwLegacyModules extends ModuleConfig {
    public VwLegacyModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.ISO };
        files = new String[] { "vag-modules-tcs.xml" };
    }
}
