/*
 * Pairs Nissan's two module-list assets with their buses: CAN reads Nissan_CAN.xml,
 * NISSAN_CAN_ON_KLINE reads Nissan_CAN_ON_KLINE.xml.
 */
package com.sybedor;

public final class NissanCanModules extends ModuleConfig {
    public NissanCanModules() {
        protocols = new ObdProtocolType[] { ObdProtocolType.CAN, ObdProtocolType.NISSAN_CAN_ON_KLINE };
        files = new String[] { "Nissan_CAN.xml", "Nissan_CAN_ON_KLINE.xml" };
    }
}
