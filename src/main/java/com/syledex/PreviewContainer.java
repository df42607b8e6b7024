package com.syledex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.camera.AspectSurfaceView;

/**
 * Base Preview container used for camera preview
 */
class PreviewContainer extends FrameLayout {

    /**
     * Centered at wrap_content, so the view's own measured size decides how much of the container
     * it covers.
     */
    private final AspectSurfaceView preview;

    /**
     * Constructor with only context param
     *
     * @param context context
     */
    PreviewContainer(Context context) {
        this(context, null);
    }

    /**
     * Constructor with context and attribute param
     *
     * @param context context
     * @param attrs   attribute
     */
    PreviewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with context, attribute, default style param
     *
     * @param context      context
     * @param attrs        attribute
     * @param defStyleAttr default style
     */
    PreviewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clickable and focusable, so the container itself receives the touch and focus events
        // over the preview area.
        setClickable(true);
        setFocusable(true);
        // Fills its parent; the RelativeLayout params take effect only while the parent is a
        // RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview = new AspectSurfaceView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        preview.setLayoutParams(params);
        addView(preview);
    }

    /**
     * Obtain preview used by current container
     *
     * @return preview used by current container
     */
    AspectSurfaceView getPreview() {
        return preview;
    }
}
