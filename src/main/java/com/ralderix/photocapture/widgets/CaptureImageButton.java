/*
 * A Button whose clicks are passed to the one CaptureButtonListener last set on it.
 */
package com.ralderix.photocapture.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The shutter button: a click asks its listener to take a photo.
 */
public class CaptureImageButton extends Button {

    public interface CaptureButtonListener {
        void onCaptureButtonClicked();
    }

    private CaptureButtonListener captureButtonListener;

    public CaptureImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is read at click time, so it can be set or replaced after inflation; with
        // none set, a click does nothing.
        setOnClickListener(view -> {
            if (captureButtonListener != null) {
                captureButtonListener.onCaptureButtonClicked();
            }
        });
    }

    /**
     * Replaces any earlier listener; null turns clicks into no-ops.
     */
    public void setCaptureButtonListener(CaptureButtonListener captureButtonListener) {
        this.captureButtonListener = captureButtonListener;
    }
}
