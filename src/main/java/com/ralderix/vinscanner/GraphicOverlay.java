/*
 * Callers give the frame size with setImageSourceInfo, then clear and add graphics. onDraw
 * recomputes the image-to-view mapping and draws the graphics in the order added. Graphics place
 * themselves through translateX and translateY or the shared matrix, all reading the same scale
 * and offsets, so they line up with each other and with the frame. The lock guards the list and
 * the frame size between those callers and onDraw.
 */
package com.ralderix.vinscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera frames: holds the graphics of the last processed frame and maps
 * their image coordinates onto the view, the frame scaled to fill the view and centred.
 */
public class GraphicOverlay extends View {
    /**
     * onDraw holds this lock while it recomputes the mapping and draws, so the list and frame size
     * cannot change mid-draw.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private final Matrix transformationMatrix = new Matrix();
    private int imageWidth;
    private int imageHeight;
    private float scaleFactor = 1f;
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;

    /** One item drawn on the overlay, in the coordinates of the processed image. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public GraphicOverlay getOverlay() {
            return overlay;
        }

        /**
         * Scales, then shifts left by half the scaled overflow; with a 640-wide image at scale 4
         * in a 1080-wide view the offset is 740, so x 320 maps to 540, the view's centre.
         */
        public float translateX(float x) {
            return x * overlay.scaleFactor - overlay.postScaleWidthOffset;
        }

        public float translateY(float y) {
            return y * overlay.scaleFactor - overlay.postScaleHeightOffset;
        }

        /**
         * The same instance on every call, recomputed in onDraw; changing it changes the mapping
         * of every graphic that uses it.
         */
        public Matrix getTransformationMatrix() {
            return overlay.transformationMatrix;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Does not invalidate; the graphic appears on the next draw, such as the one posted by clear
     * or setImageSourceInfo.
     */
    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /** Sets the size of the frames whose graphics are drawn. */
    public void setImageSourceInfo(int imageWidth, int imageHeight) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
        postInvalidate();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    private void updateTransformation() {
        // Until the view is laid out and a frame size is set, the previous scale and offsets stay
        // in use, at first scale 1 with no offset.
        if (getWidth() <= 0 || getHeight() <= 0 || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        // The larger ratio fills the view and crops the other axis. Example: a 640x480 frame in a
        // 1080x1920 view gives max(1.6875, 4) = 4, a width offset of (2560 - 1080) / 2 = 740 and a
        // height offset of 0.
        scaleFactor = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        postScaleWidthOffset = (imageWidth * scaleFactor - getWidth()) / 2;
        postScaleHeightOffset = (imageHeight * scaleFactor - getHeight()) / 2;
        transformationMatrix.reset();
        transformationMatrix.setScale(scaleFactor, scaleFactor);
        transformationMatrix.postTranslate(-postScaleWidthOffset, -postScaleHeightOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformation();
            // Draws from a copy, so a graphic that adds to or clears the list while drawing does
            // not disturb the loop.
            for (Graphic graphic : new ArrayList<>(graphics)) {
                graphic.draw(canvas);
            }
        }
    }
}
