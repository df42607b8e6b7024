package com.ralderix.photocapture.camera;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file path for an image Uri: a file Uri's own path, or else a copy of the content in the cache.
 */
public class RealPathUtil {

    private static final String TAG = "RealPathUtil";

    private RealPathUtil() {}

    /** Never null: if the content cannot be read, the Uri's text is returned. */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File copy = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            Log.d(TAG, "Cannot copy " + uri, e);
            return uri.toString();
        }
    }
}
