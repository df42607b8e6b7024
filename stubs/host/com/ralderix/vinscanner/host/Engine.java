// Base of the stand-ins for ML Kit's on-device engines (native code that cannot run on this JVM):
// runs the recognition of each InputImage on a worker thread and returns it as an ML Kit Task.
package com.ralderix.vinscanner.host;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class Engine<T> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mlkit-engine");
        thread.setDaemon(true);
        return thread;
    });

    /** Recognizes what the image shows; runs on the worker thread. */
    abstract T recognize(BufferedImage image) throws Exception;

    public Task<T> process(InputImage image) {
        BufferedImage pixels = toImage(image.getBitmapInternal());
        return Tasks.call(WORKER, () -> recognize(pixels));
    }

    public Task<T> process(Bitmap bitmap, int rotationDegrees) {
        return process(InputImage.fromBitmap(bitmap, rotationDegrees));
    }

    /**
     * Only InputImage and Bitmap input is recognized in this stub. MlImage, android.media.Image
     * and ByteBuffer input throw UnsupportedOperationException here, where ML Kit processes them.
     */
    public Task<T> process(MlImage image) {
        throw new UnsupportedOperationException("only InputImage and Bitmap input");
    }

    public Task<T> process(Image image, int rotationDegrees) {
        throw new UnsupportedOperationException("only InputImage and Bitmap input");
    }

    public Task<T> process(Image image, int rotationDegrees, android.graphics.Matrix matrix) {
        throw new UnsupportedOperationException("only InputImage and Bitmap input");
    }

    public Task<T> process(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        throw new UnsupportedOperationException("only InputImage and Bitmap input");
    }

    public Feature[] getOptionalFeatures() {
        return new Feature[0];
    }

    public void close() {
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }
}
