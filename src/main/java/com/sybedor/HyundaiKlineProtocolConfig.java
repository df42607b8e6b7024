/*
 * Sets the ISO and MUT protocols and two Hyundai XML files, listed in the same order.
 */
package com.sybedor;

public final class HyundaiKlineProtocolConfig extends ModuleConfig {

    public HyundaiKlineProtocolConfig() {
        super();

        protocols = new ObdProtocolType[] {
            ObdProtocolType.ISO,
            ObdProtocolType.MUT
        };

        files = new String[] {
                "Hyundai_KLine.xml",
                "Hyundai_MUT.xml"
        };
    }

}
