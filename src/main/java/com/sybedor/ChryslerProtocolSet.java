/*
 * Chooses the protocols and asset files for Chrysler vehicles from obdType. Types 9 and 7 get CAN
 * only, with the three CAN asset files. Any other type also gets VPW, with Chrysler_VPW.xml
 * appended as a fourth file.
 */
package com.sybedor;

// allowed protocols on Chrysler vehicles and their respective asset files
public final class ChryslerProtocolSet extends ModuleConfig {

    public ChryslerProtocolSet(int obdType) {
        if (obdType == 9 || obdType == 7) { // Can
            protocols = new ObdProtocolType[] {
                    ObdProtocolType.CAN
            };
            files = new String[]{
                    "Chrysler_CAN.xml",
                    "Chrysler_29CAN.xml",
                    "Chrysler_29CAN_CH_IHS.xml",
            };
        } else {
            protocols = new ObdProtocolType[]{
                    ObdProtocolType.CAN,
                    ObdProtocolType.VPW
            };
            files = new String[]{
                    "Chrysler_CAN.xml",
                    "Chrysler_29CAN.xml",
                    "Chrysler_29CAN_CH_IHS.xml",
                    "Chrysler_VPW.xml",
            };
        }
    }
}
