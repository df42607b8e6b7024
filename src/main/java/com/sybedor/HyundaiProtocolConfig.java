/*
 * A module configuration listing the CAN, ISO and MUT protocols together with three XML files in
 * the same order.
 */
package com.sybedor;

public final class HyundaiProtocolConfig extends ModuleConfig {
    public HyundaiProtocolConfig() {
        this.protocols = new ObdProtocolType[]{ObdProtocolType.CAN, ObdProtocolType.ISO, ObdProtocolType.MUT};
        this.files = new String[]{"Hyundai_CAN.xml", "Hyundai_KLine.xml", "Hyundai_MUT.xml"};
    }
}
