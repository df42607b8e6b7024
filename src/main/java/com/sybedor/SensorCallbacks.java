package com.sybedor;

/**
 * Receives the outcome of a DownloadTask: onFrame with the file name (or "OK") and the bytes on
 * success, onLine with the status text on failure.
 */
public interface SensorCallbacks {
    void onOpen();

    void onClose();

    void onFrame(String name, byte[] data);

    void onLine(String status);

    /** DownloadTask reports each progress step here; no caller of a download uses it. */
    default void onProgress() {
    }
}
