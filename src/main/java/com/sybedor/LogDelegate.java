/*
 * Singleton bridge to the static FileLogger. It routes messages to the logger and rebinds it to a
 * new Context by tearing down and rebuilding its queue, flags, writer thread and log file under
 * the class monitor and the shared lock. It also reads the log file back from its first 0xBD 0x00
 * marker onward. readLogBytes and attachContext both take FileLogger.lock, so a read does not run
 * while attachContext opens the file.
 */
package com.sybedor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Logging delegate backed by FileLogger.
 */
public final class LogDelegate implements ResponseMarker {

    public Context context;
    public static final LogDelegate INSTANCE;

    static {
        INSTANCE = new LogDelegate();
    }

    @Override
    public void performLexusKLineSkip() {
        FileLogger.logDebug("PERFORMING LEXUS K-LINE SKIP");
    }

    public final void logMessage(String message) {
        // Routes plain messages through the error channel with a null throwable, so they are
        // logged at error level.
        FileLogger.logError(message, null);
    }

    public static byte[] readLogBytes() {
        byte[] readBuffer = null;
        Context localContext = null;

        if (FileLogger.initialized) {
            FileLogger.lock.lock();
            Log.d("LOCK", "Locked: read log");
            try {
                // Checked again after taking the lock, because attachContext may have cleared the
                // logger between the first check and the lock.
                if (FileLogger.initialized) {
                    localContext = FileLogger.context;
                }
                File logFile = localContext.getFileStreamPath(FileLogger.LOG_FILE);
                // The buffer is sized to the file length at the moment of the read, and the held
                // lock keeps attachContext from reopening the file meanwhile.
                readBuffer = new byte[(int) logFile.length()];
                FileInputStream fileInputStream = new FileInputStream(logFile);
                fileInputStream.read(readBuffer);
                fileInputStream.close();
            } catch (IOException e) {
                // On an I/O error the buffer becomes null. The marker search treats null as no
                // data, so the caller gets an empty array and never null.
                readBuffer = null;
                Log.d("ERROR", "SOMETHING BAD HAPPENED: " + e.getMessage());
            } finally {
                FileLogger.lock.unlock();
                Log.d("LOCK", "Unlocked: read log");
            }
        }
        // Drop everything before the 0xBD 0x00 log marker
        int bomIndex = -1, index = 0;
        // Buffers of two bytes or fewer are never searched. Example: bytes 41 BD 00 42 put the
        // marker at index 1, and the result is BD 00 42, marker included. With no such pair, the
        // method returns an empty array.
        if(readBuffer != null && readBuffer.length > 2) {
            for (int i = 0; i < readBuffer.length; i++) {
                if (readBuffer[i] == (byte)0xBD && (i+1 < readBuffer.length) && readBuffer[i+1] == (byte)0x00) {
                    bomIndex = i;
                    break;
                }
            }
        }

        if( bomIndex > -1) {
            index = bomIndex;
            return Arrays.copyOfRange(readBuffer, index, readBuffer.length);
        } else {
            return new byte[0];
        }
    }


    public final void attachContext(Context context) {
        this.context = context;
        synchronized (FileLogger.class) {
            // Cleared first so that readLogBytes treats the logger as unavailable while it is
            // rebuilt.
            FileLogger.initialized = false;
            if (FileLogger.writerThread != null) {
                ReentrantLock lock = FileLogger.lock;
                if (lock != null) {
                    lock.lock();
                }
                try {
                    // The interrupt is issued while this thread holds the shared lock, so it
                    // cannot land while another lock holder is inside its critical section.
                    FileLogger.writerThread.interrupt();
                } finally {
                    ReentrantLock currentLock = FileLogger.lock;
                    if (currentLock != null) {
                        currentLock.unlock();
                    }
                }
            }
            FileLogger.queue = null;
            FileLogger.writing = new AtomicBoolean(false);
            FileLogger.flushing = new AtomicBoolean(false);
            FileLogger.context = null;
            FileLogger.writerThread = null;
            // With a null context the logger stays torn down: initialized remains false and no
            // file is opened.
            if (context != null) {
                // An existing lock is reused across re-attachments, so threads that already hold a
                // reference keep contending on the same lock.
                if (FileLogger.lock == null) {
                    FileLogger.lock = new ReentrantLock();
                }
                FileLogger.queue = new ConcurrentLinkedQueue<>();
                FileLogger.writing = new AtomicBoolean(false);
                FileLogger.flushing = new AtomicBoolean(false);
                FileLogger.context = context;
                // Set before openLogFile, so the logger already counts as ready while the file is
                // being opened under the lock.
                FileLogger.initialized = true;
                FileLogger.lock.lock();
                try {
                    FileLogger.openLogFile();
                } finally {
                    FileLogger.lock.unlock();
                }
            }
        }
    }

    public static void log(String message) {
        INSTANCE.logMessage(message);
    }
}
