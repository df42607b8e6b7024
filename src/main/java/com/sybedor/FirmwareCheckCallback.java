package com.sybedor;

public final class FirmwareCheckCallback implements SensorCallbacks {

    public final FirmwareVersionChecker component;

    public FirmwareCheckCallback(FirmwareVersionChecker checker) {
        this.component = checker;
    }

    @Override
    public final void onFrame(String str, byte[] bArr) {
        String reply = new String(bArr);
        FileLogger.logDebug("Firmware check returned:" + reply);
        // Stays 0 when the reply is not a float, so the listener is always called once and 0
        // stands for no usable version.
        float f = 0.0f;
        try {
            f = Float.parseFloat(reply);
            AppPreferences.instance.setMostRecentServerFw(f);
        } catch (NumberFormatException unused) {
            FileLogger.logError("Error checking version: ".concat(reply), null);
        }
        this.component.listener.onVersionCheckComplete(f);
    }

    @Override
    public final void onLine(String str) {
        FileLogger.logError(str, null);
        // A line event is treated as a failed check and reports 0 to the listener.
        this.component.listener.onVersionCheckComplete(0.0f);
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }
}
