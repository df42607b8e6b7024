package com.sybedor;

public final class HyundaiProtocolConfig2 extends ModuleConfig {

    public HyundaiProtocolConfig2() {
        super();

        // Two protocols and two files, listed in the same order.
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
