package com.sybedor.api.external.scanning.Infopassing;

/**
 * Used to specify the type of scan to be performed by the api
 */
public enum LVMScanType {
    /**
     * Exactly one constant is passed to LVMScanInterface.performScan.
     */
    CEL,
    CDL,
    ALL;
}
