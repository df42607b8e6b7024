package com.sybedor.api.external.communication;

import java.io.File;

/**
 * Receives the result of LVMSensorInterface.requestZippedLogs as a single archive file.
 */
public interface LVMLogRequestListener {

    /**
     * Called when a log has been generated
     * @param archiveFile an archive file containing the logs
     */
    void onLogAvailable(File archiveFile);
}
