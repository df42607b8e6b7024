package com.sybedor;

public final class GmModuleFallback extends ModuleConfig {
    public GmModuleFallback() {
        protocols = new ProtocolType[] { ProtocolType.VPW, ProtocolType.CAN };
        files = new String[] { "GM_VPW.xml", "GM_CAN.xml" };
    }
}
