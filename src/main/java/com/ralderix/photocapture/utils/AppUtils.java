/*
 * Reads only the image's dimensions first, then decodes it with the largest power-of-two subsample
 * that still keeps its longer side at THUMBNAIL_SIZE or more, and shows that bitmap.
 */
package com.ralderix.photocapture.utils;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows an image file in an ImageView, decoded at a size near the thumbnail's.
 */
public class AppUtils {

    private static final int THUMBNAIL_SIZE = 256;

    private AppUtils() {}

    public static void loadThumbnail(ImageView imageView, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: a 4000x3000 photo gives 2000, 1000 and 500, so the sample doubles to 8; 4000/16
        // is 250, below 256, so decoding stops at 8 and a 500x375 bitmap results.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
