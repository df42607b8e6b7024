package com.ralderix.photocapture.camera;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * EXIF orientation of image files, and its conversion to and from degrees of clockwise rotation.
 */
public class Rotation {

    private Rotation() {}

    /** The EXIF orientation the image holds; ORIENTATION_UNDEFINED (0) if it holds none. */
    public static int getExifOrientation(Uri uri, Context context) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        }
    }

    /** 6, 3 and 8 are quarter turns of 90, 180 and 270 degrees; any other value is 0. */
    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int degreesToExifOrientation(int degrees) {
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** Rewrites the orientation tag of a file Uri's JPEG in place. */
    public static void setExifOrientation(Uri fileUri, int exifOrientation) throws IOException {
        ExifInterface exif = new ExifInterface(fileUri.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
    }
}
