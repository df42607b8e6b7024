/*
 * Passes decode results for a camera media Image to a softly referenced view, and hands the image
 * itself on to frame dispatch, which then closes it or gives it to the client.
 */
package com.syledex;

import android.media.Image;

import app.camera.CameraHelper;

import java.lang.ref.SoftReference;

class ImageDecodeListener implements Syledex.DecodingImageResultListener {

    private static final String tag = "b";

    private final SoftReference<SyledexView> viewRef;

    public ImageDecodeListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image decodedImage) {
        if (decodedImage == null) {
            SyledexLog.e(tag, "decodedImage is NULL");
            return;
        }

        final SyledexView view = viewRef.get();
        if (view == null) {
            // Closed here because no frame dispatch will take it once the view is gone.
            decodedImage.close();
            return;
        }

        Syledex.BKImage bkImage = null;
        try {
            if (results.length > 0) {
                bkImage = CameraHelper.toNv21(decodedImage);
            }
            view.dispatchPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(),
                    decodedImage.getFormat(), decodedImage);
        } catch (IllegalStateException ignore) {
        }

        if (results.length > 0) {
            view.onDecodingResult(results, bkImage);
        }
    }
}
