// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here)
// and the camera behind it: a plain camera whose frames are the image file named by the setting
// `camera.image` (PNG or JPEG), delivered as NV21 frames to the bound ImageAnalysis until it is
// unbound or its lifecycle owner is destroyed. Its torch only keeps its state.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private Thread frames;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis... useCases) {
        // Each bind here stops the frames of the previous bind before starting its own. CameraX
        // instead keeps use cases that are already bound and adds the new ones.
        unbindAll();
        Thread thread = new Thread(() -> run(useCases), "camera");
        thread.setDaemon(true);
        frames = thread;
        thread.start();
        // Frames flow from this call on and stop only on ON_DESTROY. CameraX runs the camera only
        // while the owner is started and pauses it when the owner stops.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                stop(thread);
            }
        });
        boolean[] torch = new boolean[1];
        CameraControl control = on -> {
            torch[0] = on;
            return Futures.immediateFuture(null);
        };
        // Reports a flash unit for every camera here, where CameraX reports what the device has.
        CameraInfo info = () -> true;
        return new Camera() {
            public CameraControl getCameraControl() {
                return control;
            }

            public CameraInfo getCameraInfo() {
                return info;
            }
        };
    }

    public synchronized void unbindAll() {
        if (frames != null) {
            stop(frames);
        }
    }

    private synchronized void stop(Thread thread) {
        thread.interrupt();
        if (frames == thread) {
            frames = null;
        }
    }

    private static void run(ImageAnalysis[] useCases) {
        try {
            String name = System.getProperty("camera.image");
            BufferedImage image = name == null ? null : ImageIO.read(new File(name));
            if (image == null) {
                System.err.println("camera: no image; set camera.image to a PNG or JPEG file");
                return;
            }
            byte[] nv21 = toNv21(image);
            int width = image.getWidth() & ~1;
            int height = image.getHeight() & ~1;
            while (!Thread.currentThread().isInterrupted()) {
                for (ImageAnalysis analysis : useCases) {
                    CountDownLatch closed = new CountDownLatch(1);
                    if (analysis.deliver(new Frame(nv21, width, height, closed))) {
                        closed.await();
                    }
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // unbound
        } catch (Exception e) {
            System.err.println("camera failed: " + e);
        }
    }

    /** The image as NV21: the Y plane, then interleaved V and U at half resolution. */
    static byte[] toNv21(BufferedImage image) {
        int width = image.getWidth() & ~1;
        int height = image.getHeight() & ~1;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                nv21[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = width * height + (y / 2) * width + x;
                    nv21[i] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[i + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** One NV21 frame: plane 0 the Y bytes, planes 1 and 2 the interleaved chroma bytes. */
    private static final class Frame implements ImageProxy {
        private final byte[] nv21;
        private final int width;
        private final int height;
        private final CountDownLatch closed;

        Frame(byte[] nv21, int width, int height, CountDownLatch closed) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
            this.closed = closed;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            int ySize = width * height;
            PlaneProxy y = () -> ByteBuffer.wrap(nv21, 0, ySize).slice();
            PlaneProxy vu = () -> ByteBuffer.wrap(nv21, ySize, nv21.length - ySize).slice();
            // Planes 1 and 2 are here the same buffer, starting at the first V byte. In CameraX,
            // plane 1 is U and plane 2 is V.
            return new PlaneProxy[] {y, vu, vu};
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public ImageInfo getImageInfo() {
            // Rotation is always 0 here, where CameraX reports the rotation the frame needs to be
            // upright.
            return () -> 0;
        }

        @Override
        public void close() {
            closed.countDown();
        }
    }
}
