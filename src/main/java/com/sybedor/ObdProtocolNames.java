/*
 * Maps a numeric vehicle protocol code to a fixed protocol name. Codes 1-9 come from the digit
 * characters that SensorVersionQuery.parseProtocol turns into numbers, and 58, 59 and 97 are the
 * character codes it keeps for ':', ';' and 'a'.
 */
package com.sybedor;

/**
 * Names of the vehicle protocol codes the sensor reports (ObdAdapter.protocolCode).
 */
public abstract class ObdProtocolNames {
    public static String protocolName(int code) {
        switch (code) {
            case 1: return "J1850_PWM";
            case 2: return "J1850_VPW";
            case 3: return "ISO_9141";
            case 4: return "ISO_14230_KLINE_5BAUD";
            case 5: return "ISO_14230_KLINE_FAST";
            case 6: return "ISO_15765_CAN_11BIT_500K";
            case 7: return "ISO_15765_CAN_29BIT_500K";
            case 8: return "ISO_15765_CAN_11BIT_250K";
            case 9: return "ISO_15765_CAN_29BIT_250K";
            case 58: return "GM_LAN";
            case 59: return "ISO_9141_KWP";
            case 97: return "MBISO";
            // Any other code gives UNKNOWN, including the -1 SensorVersionQuery holds before a
            // protocol is read.
            default: return "UNKNOWN";
        }
    }
}
