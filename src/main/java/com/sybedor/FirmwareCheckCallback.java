/*
 * Receives the outcome of the firmware version download started by FirmwareVersionChecker and
 * passes a float version to the checker's listener. A reply that parses as a float is also saved
 * as the most recent server firmware. An unparsable reply or a failed download reports 0.
 */
package com.sybedor;

public final class FirmwareCheckCallback implements DownloadListener {

    public final FirmwareVersionChecker checker;

    public FirmwareCheckCallback(FirmwareVersionChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onDownloaded(String name, byte[] data) {
        // Decoded with the platform default charset; the body must be a bare number for
        // parseFloat, such as "2.15".
        String reply = new String(data);
        FileLogger.logDebug("Firmware check returned:" + reply);
        // Stays 0 when parsing fails, so the listener then gets 0 and nothing is stored.
        float f = 0.0f;
        try {
            f = Float.parseFloat(reply);
            AppPreferences.instance.setMostRecentServerFw(f);
        } catch (NumberFormatException unused) {
            FileLogger.logError("Error checking version: ".concat(reply), null);
        }
        this.checker.listener.onVersionCheckComplete(f);
    }

    @Override
    public final void onDownloadFailed(String status) {
        FileLogger.logError(status, null);
        // A failed download is treated as a failed check and reports 0 to the listener.
        this.checker.listener.onVersionCheckComplete(0.0f);
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }
}
