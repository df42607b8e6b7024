/*
 * A SurfaceView that, once given a preview width and height, enlarges its measured size so the
 * surface keeps that preview's shape instead of the size its parent offers. setAspectRatio stores
 * the ratio and requests a layout, and onMeasure applies it by growing one side, inverting the
 * ratio when the display is rotated 0 or 180 degrees.
 */
package app.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.syledex.SyledexLog;

public class AspectSurfaceView extends SurfaceView {

    private static final String LOG_TAG = "a";
    private float aspectRatio = 0f;

    public AspectSurfaceView(Context context) {
        this(context, null);
    }

    public AspectSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width and height are the preview size in sensor (landscape) terms. A width or height of 0
     * gives a ratio of 0, which turns the aspect correction in onMeasure off.
     */
    void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        aspectRatio = height == 0 ? 0f : width / (float) height;

        // Trigger the onMeasure()
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A ratio of 0 keeps whatever size super.onMeasure chose.
        if (aspectRatio != 0) {
            int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            float targetAspectRatio = aspectRatio;

            int rotation = getDisplay().getRotation();

            // The stored ratio is width over height in landscape terms, so at rotation 0 or 180 it
            // is inverted: 1440 x 1080 gives 1.333, which becomes 0.75.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                targetAspectRatio = 1f / targetAspectRatio;
            }

            float widthBasedHeight = measuredHeight * targetAspectRatio;
            float heightBasedWidth = measuredWidth / targetAspectRatio;

            // One side grows so the view covers the offered area with the target shape and may
            // extend past it. Example: 1080 x 1920 offered, target 0.75: 1920 * 0.75 = 1440
            // exceeds 1080, so width becomes 1440 and height stays 1920; otherwise height becomes
            // width divided by the ratio.
            if (measuredWidth < widthBasedHeight) {
                measuredWidth = Math.round(widthBasedHeight);
            } else {
                measuredHeight = Math.round(heightBasedWidth);
            }

            SyledexLog.i(LOG_TAG, "Measured dimensions set: " + measuredWidth + " x " + measuredHeight);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }
}
