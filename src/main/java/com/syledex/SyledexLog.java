package com.syledex;

import android.util.Log;

/**
 * Forwards to android.util.Log only while SyledexConfig.LogsEnabled is true, otherwise the
 * message is dropped.
 */
public class SyledexLog {
    public static void d(String tag, String message) {
        if (SyledexConfig.LogsEnabled) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (SyledexConfig.LogsEnabled) {
            Log.e(tag, message);
        }
    }

    public static void i(String tag, String message) {

        if (SyledexConfig.LogsEnabled) {
            Log.i(tag, message);
        }
    }
}
