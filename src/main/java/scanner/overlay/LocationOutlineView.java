/*
 * Draws the outlines of decoded barcode locations and fades them out. drawLocations maps each
 * location's points from decoder image coordinates onto this view for the display rotation, builds
 * one closed contour per location in a shared path and starts a 300 ms fade. onDraw strokes that
 * path and empties it once the fade has ended, and detaching from the window empties it too.
 */
package scanner.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import app.tone.AnimationStartListener;

import com.syledex.Syledex;

class LocationOutlineView extends View {

    private final Paint strokePaint;
    private final Path path;
    private final AlphaAnimation fadeAnimation;

    LocationOutlineView(ViewGroup container) {
        super(container.getContext());
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.path = new Path();

        // Fades from opaque to transparent; fill-after keeps the view transparent once the fade
        // ends until the next fade is started.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(300L);
        fadeAnimation.setFillAfter(true);
    }

    void drawLocations(
            final int imageWidth,
            final int imageHeight,
            final int previewWidth,
            final int previewHeight,
            final Syledex.BKLocation[] locations,
            final int strokeColor,
            final float strokeWidth,
            final AnimationStartListener listener
    ) {
        // Cancels a fade still running, so a new outline starts fully opaque.
        clearAnimation();
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        path.reset();
        final Display display = getDisplay();
        // With no display the view is not attached, so no path is built, but the listener is still
        // told the animation started, with a null animation.
        if (display == null) {
            if (listener != null) {
                listener.onAnimationStart(null);
            }
            return;
        }
        final int rotation = display.getRotation();
        float previewW = previewWidth;
        float imageW = imageWidth;
        // Landscape default maps image width onto preview width; for rotations 0 and 180 the image
        // width lies along the view's height instead, so an image 1280 wide on a preview 1920 tall
        // gives scale 1.5.
        float scale = previewW / imageW;
        // Half the amount the preview overhangs the view, so the scaled image is centred: a
        // preview 1920 tall on a view 1800 tall gives a y offset of 60.
        float xoffset = (previewW - getWidth()) / 2.0f;
        float previewH = previewHeight;
        float yoffset = (previewH - getHeight()) / 2.0f;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scale = previewH / imageW;
        }

        for (Syledex.BKLocation loc : locations) {
            float x, y;
            for (int k = 0; k < loc.points.length; k++) {
                // map decoder image coordinates onto the view for the current display rotation
                switch (rotation) {
                    case Surface.ROTATION_90:
                        x = loc.points[k].x;
                        y = loc.points[k].y;
                        break;
                    case Surface.ROTATION_180:
                        x = loc.points[k].y;
                        y = imageW - loc.points[k].x;
                        break;
                    case Surface.ROTATION_270:
                        x = imageW - loc.points[k].x;
                        y = imageHeight - loc.points[k].y;
                        break;
                    default:
                        x = imageHeight - loc.points[k].y;
                        y = loc.points[k].x;
                        break;
                }
                // With scale 1.5 and y offset 60, an image point at y 100 lands at 90 in the view.
                x = x * scale - xoffset;
                y = y * scale - yoffset;
                // The first point starts a new contour so separate locations are not joined by a
                // line.
                if (k == 0) {
                    path.moveTo(x, y);
                }
                path.lineTo(x, y);
            }
            // Joins the last point back to the first to finish this location's outline.
            path.close();
        }
        // The listener receives the fade's start and end callbacks.
        fadeAnimation.setAnimationListener(listener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An outline pending at detach is dropped, so a reattached view starts blank.
        path.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDisplay() != null && !path.isEmpty()) {
            canvas.drawPath(path, strokePaint);
        }
        // The path is cleared after the draw that ends the fade (or any draw with no fade), so
        // another drawLocations call is needed to paint the outline again.
        if (getAnimation() == null || getAnimation().hasEnded()) {
            path.reset();
        }
    }
}
