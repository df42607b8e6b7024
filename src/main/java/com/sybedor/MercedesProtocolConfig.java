/*
 * Picks protocols by firmware version: from 4.06 on, ISO and MBISO, with the file list matched to
 * them by position so that only MBISO gets a file; below 4.06 nothing is set here.
 */
package com.sybedor;

public final class MercedesProtocolConfig extends ModuleConfig {

    public MercedesProtocolConfig(double fwVersion) {
        if (fwVersion >= 4.06) {
            this.protocols = new ObdProtocolType[]{ObdProtocolType.ISO, ObdProtocolType.MBISO};
            this.files = new String[]{"", "Mercedes_MBISO.xml"};
        }
    }

}
