package com.sybedor;

/**
 * Receives the outcome of a DownloadTask: onDownloaded with the file name (or "OK") and the bytes on
 * success, onDownloadFailed with the status text on failure.
 */
public interface DownloadListener {
    void onOpen();

    void onClose();

    void onDownloaded(String name, byte[] data);

    void onDownloadFailed(String status);

    /** DownloadTask reports each progress step here; no caller of a download uses it. */
    default void onProgress() {
    }
}
