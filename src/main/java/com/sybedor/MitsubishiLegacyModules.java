/*
 * Configures Mitsubishi legacy module scans: ISO protocol only, module list from
 * Mitsubishi_KLINE.xml.
 */
package com.sybedor;

public final class MitsubishiLegacyModules extends ModuleConfig {
    public MitsubishiLegacyModules(double fwVersion) {
        protocols = new ObdProtocolType[] { ObdProtocolType.ISO };
        files = new String[] { "Mitsubishi_KLINE.xml" };
    }
}
