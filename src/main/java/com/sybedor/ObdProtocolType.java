/*
 * Protocol families that getProtocol maps numeric protocol codes onto.
 */
package com.sybedor;

public enum ObdProtocolType {
    UNKNOWN,
    CAN,
    PWM,
    VPW,
    ISO,
    KLINE,
    CAN_B,
    NISSAN_CAN_ON_KLINE,
    MBISO,
    GM_LAN,
    MUT,
}
