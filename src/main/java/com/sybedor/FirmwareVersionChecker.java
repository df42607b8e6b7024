/*
 * Builds a version-query request that carries the locally stored sensor firmware version and hands
 * it to a DownloadTask. The task's FirmwareCheckCallback reports the result to listener.
 * startCheck returns as soon as the task is scheduled, before any result arrives.
 */
package com.sybedor;

import android.os.AsyncTask;

import com.sybedor.api.external.communication.LVMVersionCheckListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class FirmwareVersionChecker {
    /**
     * Gets the version result through FirmwareCheckCallback, which reads this field from the
     * checker.
     */
    public final LVMVersionCheckListener listener;

    public FirmwareVersionChecker(LVMVersionCheckListener lVMVersionCheckListener) {
        this.listener = lVMVersionCheckListener;
    }

    public final void startCheck() {
        String version;
        AsyncTask downloadTask = new DownloadTask(new FirmwareCheckCallback(this));
        try {
            // Formats the stored version with two decimals in US locale, so 1.5 becomes "1.50" and
            // a missing preference gives "0.00", then URL-encodes it.
            version = URLEncoder.encode(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(AppPreferences.instance.preferences.getFloat("MOST_RECENT_SENSOR_VERSION", 0.0F))}), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FileLogger.logDebug("ERROR ENCODING VERSION NUMBER: " + e.getMessage());
            // On an encoding error the query still goes out, with an empty version parameter.
            version = "";
        }
        String url = String.format("https://firmware.example/FW?cmd=version&key=%s&currentVersion=%s&appversion=1.0&ble=false", new Object[]{"APP_KEY_PLACEHOLDER", version});
        Object[] logArgs = {url};
        DownloadRequest downloadRequest = new DownloadRequest(url, "fw.tmp");
        downloadRequest.clientName = "PARTNER_NAME";
        downloadRequest.buildName = "APP_KEY_PLACEHOLDER";
        downloadRequest.useCredentials = true;
        FileLogger.logDebug(String.format("URL for FW check: %s", logArgs));
        // Runs asynchronously. FirmwareCheckCallback reports the outcome to listener exactly once,
        // whether the download succeeds or fails.
        downloadTask.execute(new DownloadRequest[]{downloadRequest});
    }
}
