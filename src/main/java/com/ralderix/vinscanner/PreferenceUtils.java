package com.ralderix.vinscanner;

import android.content.Context;

/** The scanner's settings. */
public class PreferenceUtils {
    private PreferenceUtils() {
    }

    /**
     * False: no live preview is bound, so each frame is converted to a bitmap, which the
     * processors read and the overlay shows.
     */
    public static boolean isCameraLiveViewportEnabled(Context context) {
        return false;
    }
}
