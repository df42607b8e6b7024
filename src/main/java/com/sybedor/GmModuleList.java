package com.sybedor;

/**
 * GM module list implementation (Based on {@link ModuleConfig})
 */
public final class GmModuleList extends ModuleConfig {

    /**
     * Initialize the resource files of GM modules
     *
     * @param version GM vehicle's baseline version
     */
    public GmModuleList(double version) {
        // From version 4.07 the GM LAN table is inserted between CAN and VPW. protocols and files
        // must keep the same length and order.
        if (version >= 4.07) {
            // Add Support for GM LAN
            protocols = new ObdProtocolType[] { ObdProtocolType.CAN, ObdProtocolType.GM_LAN, ObdProtocolType.VPW  };
            files = new String[] { "GM_CAN.xml", "GM_GMLAN.xml", "GM_VPW.xml"  };
        } else {
            protocols = new ObdProtocolType[] { ObdProtocolType.CAN, ObdProtocolType.VPW  };
            files = new String[] { "GM_CAN.xml", "GM_VPW.xml"  };
        }
    }
}
