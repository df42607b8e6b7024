package com.ralderix.photocapture.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.exifinterface.media.ExifInterface;

/**
 * Follows how the device is held, from its orientation sensor, so that a photo taken with the
 * device turned gets the matching EXIF orientation. The listener hears each change of the four
 * screen orientations.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, REVERSED_PORTRAIT, REVERSED_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private final OrientationListener listener;
    private ScreenOrientation screenOrientation = ScreenOrientation.PORTRAIT;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    /**
     * Degrees as the sensor gives them: 0 upright, 90 with the left side up, 180 upside down,
     * 270 with the right side up.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        ScreenOrientation current;
        if (orientation >= 45 && orientation < 135) {
            current = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation >= 135 && orientation < 225) {
            current = ScreenOrientation.REVERSED_PORTRAIT;
        } else if (orientation >= 225 && orientation < 315) {
            current = ScreenOrientation.LANDSCAPE;
        } else {
            current = ScreenOrientation.PORTRAIT;
        }
        if (current != screenOrientation) {
            screenOrientation = current;
            if (listener != null) {
                listener.onOrientationChange(current);
            }
        }
    }

    /**
     * The EXIF orientation (1, 6, 3 or 8) that turns a photo taken as the device is held now
     * upright. The front camera's picture is mirrored, so its quarter turns go the other way.
     */
    public int getExifOrientation(boolean frontCamera) {
        switch (screenOrientation) {
            case REVERSED_LANDSCAPE:
                return frontCamera ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_ROTATE_90;
            case REVERSED_PORTRAIT:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case LANDSCAPE:
                return frontCamera ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
