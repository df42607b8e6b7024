/*
 * Fetches a firmware image and then flashes it to the sensor. downloadFirmware runs one background
 * download at a time, guarded by downloadActive, with FirmwareDownloadCallback as its callback.
 * startUpgrade requires firmwareData to be set and the Bluetooth link to be connected. A sensor
 * already in recovery mode is flashed at once by FirmwareUpdater. Otherwise a disconnect listener
 * and a 20-second timeout share one flag, the upgrade is marked in preferences, and a knock-out
 * command is sent.
 */
package com.sybedor;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sybedor.api.external.firmware.FirmwareException;
import com.sybedor.api.external.firmware.LVMFirmwareDownloadListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads firmware and starts the firmware upgrade of the sensor.
 */
public final class FirmwareManager {

    public ObdAdapter sensor;
    /**
     * startUpgrade checks this first; null means nothing has been downloaded, and the upgrade
     * throws.
     */
    public byte[] firmwareData;
    /**
     * Sent in the download URL as currentVersion, formatted with two decimals.
     */
    public double firmwareVersion;
    public boolean downloadActive;
    public boolean upgradeStarted;

    public final void downloadFirmware(LVMFirmwareDownloadListener listener, String version) {
        // downloadActive is set before the task starts, so a second call made while it is true
        // only logs and returns.
        if (!downloadActive) {
            String encodedVer = "";
            try {
                // Locale.US keeps a dot as the decimal mark, so 1.5 becomes 1.50.
                encodedVer = URLEncoder.encode(String.format(Locale.US, "%.2f", firmwareVersion), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                FileLogger.logDebug("ERROR ENCODING VERSION NUMBER: " + e.getMessage());
            }

            FileLogger.logError("Downloading Firmware for : " + version, null);
            String url = String.format("https://firmware.example/FW?cmd=download&version=%s&key=YOUR_BUILD_KEY&currentVersion=%s&appversion=1.0", version, encodedVer);
            FileLogger.logDebug(String.format("URL for FW download: %s", url));
            downloadActive = true;
            DownloadRequest request = new DownloadRequest(url, "fw.tmp");
            request.clientName = "EXAMPLE_CLIENT";
            request.buildName = "YOUR_BUILD_KEY";
            request.useCredentials = true;
            new DownloadTask(new FirmwareDownloadCallback(this, listener)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            FileLogger.logError("Download already active, ignoring", null);
        }
    }

    public final void startUpgrade(ObdAdapter sensor, FirmwareListenerForwarder firmwareListener) throws FirmwareException {
        this.sensor = sensor;
        if (this.firmwareData == null) {
            FileLogger.logError("Update started without downloading firmware", null);
            throw new FirmwareException("FIRMWARE NOT DOWNLOADED");
        }

        FileLogger.logDebug("Starting FW upgrade");
        FileLogger.logDebug("Upgrading new hardware...");

        final AtomicBoolean reconnected = new AtomicBoolean();

        BleConnection ble = this.sensor.bluetooth;
        if (!ble.connected) {
            FileLogger.logError("Not connected", null);
            throw new FirmwareException("BLUETOOTH NOT CONNECTED");
        }

        AppPreferences appPreferences = AppPreferences.instance;
        // Starts from the stored flag, which the normal branch below sets to true.
        this.upgradeStarted = appPreferences.preferences.getBoolean("UPGRADE_STARTED", false);

        // Additional heuristic for detecting upgrade mode
        int protocolCode = this.sensor.protocolCode;
        if (protocolCode < 0) {
            // The value is rounded to two decimals first, so -0.004 rounds to 0 and does not count
            // as recovery, while -0.006 gives -0.01 and does.
            if (Math.round(this.sensor.sensorVersion * 100D) / 100D < 0D) {
                this.upgradeStarted = true;
            }
        }
        FirmwareUpdater updater = new FirmwareUpdater(firmwareData, ble, firmwareListener);
        if (upgradeStarted) {
            FileLogger.logDebug("Sensor is in recovery mode, starting upgrade!");
            updater.performUpdate();
        } else {
            // The listener and the timeout are both set before the knock-out is sent, and they
            // share the reconnected flag.
            ble.disconnectListener = new FirmwareUpgradeListener(reconnected, ble, updater);
            new Handler(Looper.getMainLooper()).postDelayed(new ResetTimeoutTask(reconnected, ble), 20000); // 20 SECONDS

            FileLogger.logDebug("Sensor upgrade has started");
            firmwareListener.onFirmwareUpgradeStarted();
            appPreferences.setUpgradeStarted(Boolean.TRUE);
            FileLogger.logDebug("Performing Sensor Knock-Out!");
            ble.sendBytes("jk [\r".getBytes());
        }
    }
}
