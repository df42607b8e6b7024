/*
 * Sets up Nissan modules on the ISO protocol, read from the single KWP XML module file.
 */
package com.sybedor;

public final class NissanLegacyModules extends ModuleConfig {
    public NissanLegacyModules(int modelYear) {
        protocols = new ObdProtocolType[] { ObdProtocolType.ISO };
        files = new String[] { "Nissan_KWP.xml" };
    }
}
