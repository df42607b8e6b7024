/*
 * A Runnable that gzips the log bytes into a new temp file in the cache directory and passes that
 * file to the listener. After an IOException the error is logged and the listener receives null
 * instead of a file.
 */
package com.sybedor;

import com.sybedor.api.external.communication.LVMLogRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class LogExporter implements Runnable {
    public final LVMLogRequestListener listener;

    public LogExporter(LVMLogRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        LogDelegate logDelegate = LogDelegate.INSTANCE;
        if (FileLogger.fileLoggingEnabled) {
            FileLogger.context.getFileStreamPath(FileLogger.LOG_FILE);
        }
        File file = null;
        try {
            File tempFile = File.createTempFile("logs", ".gz", logDelegate.context.getCacheDir());
            // finish completes the gzip data, and the try-with-resources block then closes the
            // file stream.
            try (GZIPOutputStream gzipStream = new GZIPOutputStream(new FileOutputStream(tempFile))) {
                gzipStream.write(LogDelegate.readLogBytes());
                gzipStream.finish();
            }
            // file is assigned only after the stream has closed without error, so a partly written
            // temp file is never passed on.
            file = tempFile;
        } catch (IOException e) {
            FileLogger.logError("Unable to write log file: " + e.getMessage(), e);
        }
        listener.onLogAvailable(file);
    }
}
