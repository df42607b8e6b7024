/*
 * Sets VPW and CAN as the GM fallback protocols, each matched with its XML module list.
 */
package com.sybedor;

public final class GmModuleFallback extends ModuleConfig {
    public GmModuleFallback() {
        protocols = new ObdProtocolType[] { ObdProtocolType.VPW, ObdProtocolType.CAN };
        files = new String[] { "GM_VPW.xml", "GM_CAN.xml" };
    }
}
