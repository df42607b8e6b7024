// Stand-in for the device camera behind android.hardware.Camera (used by LegacyCameraController):
// a Robolectric camera shadow with one back camera whose preview frames (NV21, about ten a second)
// are made from the image file that the setting camera.image names. It offers torch and zoom
// (1x to 4x). Without camera.image the preview runs but delivers no frames.
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ImageFileCamera extends ShadowCamera {

    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private byte[] frame;
    private int width = 640, height = 480;
    private Thread feeder;

    @Implementation
    protected static int getNumberOfCameras() {
        // Always one camera here, whatever the device; Android reports how many cameras the device
        // has.
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // Every id gets a back camera at orientation 0, whereas on Android each id describes its
        // own camera.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ImageFileCamera shadow = (ImageFileCamera) org.robolectric.shadow.api.Shadow.extract(camera);
        shadow.load(System.getProperty("camera.image"));
        Camera.Parameters parameters = camera.getParameters();
        String size = shadow.width + "x" + shadow.height;
        parameters.set("preview-size-values", size);
        parameters.set("preview-size", size);
        parameters.set("preview-format", "yuv420sp");
        parameters.set("preview-fps-range-values", "(10000,30000)");
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("flash-mode", "off");
        parameters.set("focus-mode-values", "auto,continuous-picture");
        parameters.set("focus-mode", "auto");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,300,400");
        parameters.set("max-zoom", "4");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        return camera;
    }

    /** Turns the image into one NV21 frame of its size (cut to even sides). */
    private void load(String path) {
        // Without an image the preview starts but never calls the preview callback, unlike a real
        // camera, which delivers frames once previewing.
        if (path == null || path.isEmpty()) {
            System.out.println("camera: no camera.image set, the preview delivers no frames");
            return;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            System.out.println("camera: cannot read camera.image " + path);
            return;
        }
        width = image.getWidth() & ~1;
        height = image.getHeight() & ~1;
        int ySize = width * height;
        frame = new byte[ySize * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                frame[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = ySize + (y / 2) * width + x;
                    frame[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    frame[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (frame == null || feeder != null) {
            return;
        }
        Handler handler = new Handler(Looper.myLooper());
        feeder = new Thread(() -> {
            while (isPreviewing() && !isReleased()) {
                handler.post(this::deliverFrame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera");
        feeder.setDaemon(true);
        feeder.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        feeder = null;
    }

    private void deliverFrame() {
        byte[] buffer;
        synchronized (buffers) {
            buffer = buffers.poll();
        }
        if (buffer == null || !isPreviewing()) {
            return;
        }
        // A buffer shorter than the frame gets a cut-off frame here, whereas Android passes null
        // to the callback and drops that buffer.
        System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
        invokePreviewCallback(buffer);
    }
}
