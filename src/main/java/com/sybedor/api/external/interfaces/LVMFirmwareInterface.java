package com.sybedor.api.external.interfaces;

import com.sybedor.api.external.communication.LVMVersionCheckListener;
import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;
import com.sybedor.api.external.firmware.LVMFirmwareUpdateListener;

/***
 * Provides firmware related methods for sensors
 */
public interface LVMFirmwareInterface {

    /**
     * Gets the most recent version from the servers
     * @return the version of firmware
     */
    float getMostRecentServerVersion();

    /**
     * Downloads the given version from the servers
     * @param listener a listener used for as call back on the status of the download
     */
    void downloadSensorFirmware(LVMFirmwareDownloadListener listener);

    /**
     * Downloads the given custom version from the servers
     * @param listener a listener used for as call back on the status of the download
     * @param customVersion the version in ASCII format, ex "1.0251"
     */
    void downloadSensorFirmware(LVMFirmwareDownloadListener listener, String customVersion);

    /**
     * Updates the firmware on the sensor to the newest version
     * @param listener the status of the firmware upgrade attempt
     */
    void startFirmwareUpdate(LVMFirmwareUpdateListener listener) throws FirmwareException;

    /**
     * Checks whether a firmware update is recommended for the sensor
     * @return true if an update is recommended, else false
     */
    boolean isFirmwareUpdateRecommended();

    /**
     * Makes a query to the servers to check for the latest version of firmware
     * @param listener the firmware listener used for a callback
     */
    void requestLatestServerFirmwareVersion(LVMVersionCheckListener listener);

}
