/*
 * Chooses protocols and definition files by adapter firmware version, with each protocol at the
 * same index as its file.
 */
package com.sybedor;

public final class MitsubishiProtocolConfig extends ModuleConfig {
    public MitsubishiProtocolConfig(double fwVersion) {
        // At 4.07 or above, ISO with its K-line file joins CAN; 4.06 gets CAN alone.
        if (fwVersion >= 4.07d) {
            this.protocols = new ObdProtocolType[]{ObdProtocolType.CAN, ObdProtocolType.ISO};
            this.files = new String[]{"Mitsubishi_CAN.xml", "Mitsubishi_KLINE.xml"};
        } else {
            this.protocols = new ObdProtocolType[]{ObdProtocolType.CAN};
            this.files = new String[]{"Mitsubishi_CAN.xml"};
        }
    }
}
