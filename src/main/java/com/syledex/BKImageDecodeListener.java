/*
 * Passes decode results for a byte-buffer frame to a softly referenced view. The frame always goes
 * to frame dispatch, and any non-empty results follow with the same frame.
 */
package com.syledex;

import java.lang.ref.SoftReference;

class BKImageDecodeListener implements Syledex.DecodingBKImageResultListener {

    private final SoftReference<SyledexView> viewRef;
    /**
     * Set by the view just before each frame is submitted, and reported along with the dispatched
     * frame.
     */
    private int rotation = 0;

    public BKImageDecodeListener(SoftReference<SyledexView> viewReference) {
        viewRef = viewReference;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Syledex.BKImage bkImage) {
        SyledexView view = viewRef.get();
        if (view == null) {
            return;
        }

        view.dispatchPreviewFrame(bkImage.pixels, bkImage.width, bkImage.height, rotation, null);

        if (results.length > 0) {
            view.onDecodingResult(results, bkImage);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
