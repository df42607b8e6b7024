// Stand-in for Android's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric's
// default (legacy) graphics lacks: a shadow encoding the NV21 frame's rectangle with javax.imageio.
package com.ralderix.vinscanner.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Only NV21 frames are encoded here, and a YUY2 image returns false, although Android's
        // encoder compresses both formats.
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] nv21 = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = (nv21[y * width + x] & 0xff) - 16;
                int i = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[i] & 0xff) - 128;
                int u = (nv21[i + 1] & 0xff) - 128;
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                image.setRGB(x - rectangle.left, y - rectangle.top, r << 16 | g << 8 | b);
            }
        }
        try {
            // The quality argument is ignored, so ImageIO writes at its default quality rather
            // than at the requested one, as Android does.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
