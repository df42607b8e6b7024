/*
 * Every logging call goes through enqueue, which always echoes to logcat and, once initialized
 * with a queue, adds a timestamped entry and calls flush on the same thread. In flush only one
 * thread drains at a time, and the drainer loops until the queue stays empty. Each pass holds
 * lock, gets the file from openLogFile, formats every polled entry and appends the batch in one
 * UTF-8 write. lock and queue must be set before initialized becomes true, since flush uses both
 * without null checks.
 */
package com.sybedor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The SDK's log: entries are queued and appended, one line each, to the app file LOG_FILE, which
 * starts with the 0xBD 0x00 marker that LogDelegate.readLogBytes looks for. LogDelegate.attachContext
 * sets it up; until then entries only go to logcat.
 */
public final class FileLogger {
    public static final String LOG_FILE = "lemur.bdlog";
    private static final String TAG = "LVM";

    /**
     * While false, entries reach logcat only and are never queued.
     */
    public static boolean initialized;
    /**
     * When false, flush discards whatever is queued instead of writing it.
     */
    public static boolean fileLoggingEnabled = true;
    public static Context context;
    public static ReentrantLock lock;
    public static ConcurrentLinkedQueue<LogEntry> queue;
    public static AtomicBoolean writing = new AtomicBoolean(false);
    public static AtomicBoolean flushing = new AtomicBoolean(false);
    public static Thread writerThread;

    private FileLogger() {
    }

    public static void logDebug(String message) {
        enqueue(Log.DEBUG, message, null);
    }

    public static void logWarning(String message) {
        enqueue(Log.WARN, message, null);
    }

    public static void logError(String message, Exception e) {
        enqueue(Log.ERROR, message, e);
    }

    public static void log(String message) {
        enqueue(Log.INFO, message, null);
    }

    public static void log(String message, Exception e) {
        enqueue(Log.INFO, message, e);
    }

    public static void enqueue(int level, String message, Exception e) {
        // String.valueOf turns a null message into "null" for logcat; the queued entry keeps the
        // raw value.
        Log.println(level, TAG, String.valueOf(message));
        // Reading the static field once means the null check and the add use the same queue.
        ConcurrentLinkedQueue<LogEntry> q = queue;
        if (!initialized || q == null) {
            return;
        }
        q.add(new LogEntry(System.currentTimeMillis(), level, message, e));
        flush();
    }

    /** Writes the queued entries; a caller that finds another write running leaves them to it. */
    static void flush() {
        // A thread that loses this race returns at once; its entry is already queued, so the
        // running drainer picks it up.
        if (!writing.compareAndSet(false, true)) {
            return;
        }
        try {
            // Re-checking the queue after unlocking catches entries added by threads that returned
            // early.
            do {
                lock.lock();
                try {
                    File file = openLogFile();
                    // With no context, a file that cannot be created, or logging off, queued
                    // entries are dropped rather than kept for later.
                    if (file == null || !fileLoggingEnabled) {
                        queue.clear();
                        return;
                    }
                    StringBuilder text = new StringBuilder();
                    LogEntry record;
                    while ((record = queue.poll()) != null) {
                        text.append(format(record));
                    }
                    // Opened in append mode, so each batch lands after the marker and earlier
                    // lines.
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write(text.toString().getBytes("UTF-8"));
                    } catch (IOException ex) {
                        Log.e(TAG, "Cannot write " + file + ": " + ex.getMessage());
                    }
                } finally {
                    lock.unlock();
                }
            } while (!queue.isEmpty());
        } finally {
            writing.set(false);
        }
    }

    static String format(LogEntry record) {
        // ERROR and above map to E; VERBOSE and any other level below WARN except INFO map to D.
        String level = record.level >= Log.ERROR ? "E" : record.level == Log.WARN ? "W" : record.level == Log.INFO ? "I" : "D";
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(record.timestamp)))
                .append(' ').append(level).append(' ').append(record.message).append('\n');
        // The stack trace follows the message line, each frame on its own line.
        if (record.cause != null) {
            StringWriter trace = new StringWriter();
            record.cause.printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }

    /**
     * Returns the log file, creating it with the 0xBD 0x00 marker when it is missing (the plugin
     * deletes it before each connect). Called with the lock held.
     */
    public static File openLogFile() {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        File file = ctx.getFileStreamPath(LOG_FILE);
        // An empty file is also rewritten, so the marker is always the file's first two bytes.
        if (!file.exists() || file.length() == 0) {
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(new byte[] {(byte) 0xBD, 0x00});
            } catch (IOException ex) {
                Log.e(TAG, "Cannot create " + file + ": " + ex.getMessage());
                // Returning null makes flush drop the queued entries.
                return null;
            }
        }
        return file;
    }
}
