/*
 * A callback that receives the scan results along with bar images and the full image.
 */
package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

public interface SyledexResultCallback {
    void scanningFinished(Syledex.Result[] results, Bitmap[] barsImages, Bitmap fullImage);
}
