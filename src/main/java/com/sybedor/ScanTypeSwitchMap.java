/*
 * Maps each LVMScanType ordinal to a case number (ALL to 1, CDL to 2, the rest 0) for switches.
 * Each catch keeps class initialisation going if that constant is absent at run time.
 */
package com.sybedor;

import com.sybedor.api.external.scanning.Infopassing.LVMScanType;

public abstract class ScanTypeSwitchMap {
    public static final int[] $SwitchMap$com$sybedor$api$external$scanning$Infopassing$LVMScanType = new int[LVMScanType.values().length];

    static {
        try {
            $SwitchMap$com$sybedor$api$external$scanning$Infopassing$LVMScanType[LVMScanType.ALL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$sybedor$api$external$scanning$Infopassing$LVMScanType[LVMScanType.CDL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
