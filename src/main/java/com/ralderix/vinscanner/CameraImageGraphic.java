/*
 * Draws the whole camera bitmap through the overlay's shared matrix, so the frame is scaled and
 * cropped exactly like the graphics drawn over it.
 */
package com.ralderix.vinscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Draws the camera frame itself, under the other graphics. */
public class CameraImageGraphic extends GraphicOverlay.Graphic {
    private final Bitmap bitmap;

    public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, getTransformationMatrix(), null);
    }
}
