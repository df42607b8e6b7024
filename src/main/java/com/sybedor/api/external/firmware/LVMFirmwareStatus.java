package com.sybedor.api.external.firmware;

/**
 * A status to be used as a parameter in the {@link LVMFirmwareUpdateListener#onFirmwareUpgradeFinished(LVMFirmwareStatus, int)} method defined in the {@link LVMFirmwareUpdateListener}
 */
public enum LVMFirmwareStatus {
    /**
     * The firmware on the sensor is the most recent version
     */
    UPTO_DATE,

    /**
     * The version specified was not valid - try again
     */
    INVALID_CUSTOM_VERSION,

    /**
     * The version check was unable to complete
     */
    VERSION_CHECK_FAILED,

    /**
     * The needed firmware file has successfully been downloaded
     */
    DOWNLOAD_COMPLETE,

    /**
     * The download failed
     */
    DOWNLOAD_FAILED,

    /**
     * The firmware upgrade failed
     */
    UPGRADE_FAILED,

    /**
     * The firmware upgrade was successful
     */
    UPGRADE_SUCCESS
}
