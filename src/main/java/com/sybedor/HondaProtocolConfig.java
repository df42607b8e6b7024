/*
 * A module configuration that pairs the ISO protocol with the Honda_KLINE.xml file.
 */
package com.sybedor;

public final class HondaProtocolConfig extends ModuleConfig {
    public HondaProtocolConfig() {
        this.protocols = new ObdProtocolType[]{ObdProtocolType.ISO};
        this.files = new String[]{"Honda_KLINE.xml"};
    }
}
