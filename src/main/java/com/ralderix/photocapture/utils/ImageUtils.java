/*
 * Creates cache files for new photos and decodes a photo file into a bitmap whose pixels are
 * turned by its EXIF orientation tag, so it shows upright wherever the tag is ignored. decodeImage
 * reads the file twice, once for pixels and once for the tag.
 */
package com.ralderix.photocapture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Files for new photos, and decoding of a photo file with its EXIF rotation applied to the pixels.
 */
public class ImageUtils {

    private ImageUtils() {}

    /** A new, empty JPEG file of its own in the app's cache. */
    public static File createFile(Context context) throws IOException {
        // createTempFile puts a unique part between "IMG_" and ".jpg", so each call yields a new,
        // empty file.
        return File.createTempFile("IMG_", ".jpg", context.getCacheDir());
    }

    public static Bitmap decodeImage(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution.
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        ExifInterface ei = new ExifInterface(path);

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Log.d("EXIF", "Exif: " + orientation);

        Matrix matrix = new Matrix();
        // Only tags 6, 3 and 8 turn the picture. Any other tag, including 0 for none, leaves the
        // matrix as identity. For example, tag 6 turns a 4000x3000 photo into 3000x4000.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            Log.d("EXIF", "Exif: " + orientation);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            Log.d("EXIF", "Exif: " + orientation);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
            Log.d("EXIF", "Exif: " + orientation);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
