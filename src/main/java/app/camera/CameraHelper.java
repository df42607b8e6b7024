/*
 * Chooses which camera controller to build and converts camera2 YUV_420_888 frames into one NV21
 * byte array. create uses the camera2 controller only when camera1only is false, a CameraManager
 * exists and the probed camera reports limited, full or level 3 hardware; otherwise it falls back
 * to the legacy controller on camera "0". The static cameraId is filled in as a side effect of
 * that probe and read right after it, so the probe must run before the camera2 controller is
 * built.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import com.syledex.Syledex;
import com.syledex.SyledexLog;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import scanner.state.CameraVersion;

public class CameraHelper {
    private static final String TAG = "c";
    private static String cameraId;

    public static CameraController create(Context context, boolean camera1only, SyledexPreviewFramesCallback syledexPreviewFramesCallback, CameraCallback cameraCallback) {
        WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef = new WeakReference<>(syledexPreviewFramesCallback);
        WeakReference<CameraCallback> cameraCallbackRef = new WeakReference<>(cameraCallback);

        if (!camera1only) {
            CameraManager cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                // getCameraVersion leaves the probed id in cameraId, which the camera2 controller
                // then receives.
                if (getCameraVersion(cameraManager) == CameraVersion.CAMERA_VERSION_2) {
                    return new CameraPreview(cameraManager, cameraId, previewFramesCallbackRef, cameraCallbackRef);
                }
            }
        }

        // The legacy controller is given camera "0" whatever the probe found.
        return new LegacyCameraController("0", previewFramesCallbackRef, cameraCallbackRef);
    }

    private static CameraVersion getCameraVersion(CameraManager cameraManager) {
        return isCamera2Supported(cameraManager) ? CameraVersion.CAMERA_VERSION_2 : CameraVersion.CAMERA_VERSION_1;
    }

    private static boolean isCamera2Supported(CameraManager cameraManager) {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            CameraCharacteristics cameraCharacteristics = null;

            // Stops at the first back-facing camera; with none, the last listed camera is the one
            // checked, and with an empty list the characteristics stay null and the method returns
            // false.
            for (String id : cameraIds) {
                cameraId = id;
                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);

                if (CameraCharacteristics.LENS_FACING_BACK == cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)) {
                    break;
                }
            }

            if (cameraCharacteristics != null) {
                int hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                SyledexLog.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " + hardwareLevel);

                // Legacy or any other hardware level leads to false.
                switch (hardwareLevel) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                        return true;
                }
                return false;
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            SyledexLog.e(TAG, "camera2 API is not allowed: " + e.getMessage());
        }
        return false;
    }

    public static Syledex.BKImage toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        // Y takes width * height bytes and the interleaved V/U samples half as many again: 640 x
        // 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[ySize / 4 * 2 + ySize];

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        int yRowStride = yPlane.getRowStride();
        int pos = ySize;

        try {
            // With no row padding the whole Y plane is copied in one read.
            if (yRowStride == width) {
                yBuffer.get(nv21, 0, ySize);
            } else {
                int yPos = 0;
                int rowPos;

                // copy row by row, skipping the row padding
                for (rowPos = 0; rowPos < ySize; rowPos += width) {
                    // Each row starts yRowStride bytes after the previous one but only width bytes
                    // are kept; width 640 with stride 704 reads at 0, 704, 1408 and so on.
                    yBuffer.position(yPos);
                    yBuffer.get(nv21, rowPos, width);
                    yPos += yRowStride;
                }
                // rowPos ends at ySize, so chroma starts right after the luma.
                pos = rowPos;
            }

            // V's strides are used to index both the U and V buffers.
            int uvRowStride = vPlane.getRowStride();
            int uvPixelStride = vPlane.getPixelStride();

            // interleave V and U samples
            for (int i = 0; i < height / 2; i++) {
                for (int j = 0; j < width / 2; j++) {
                    // One chroma sample covers 2 x 2 pixels; with pixel stride 2 and row stride
                    // 640, i = 1 and j = 3 read offset 3 * 2 + 640 = 646.
                    int uvPos = j * uvPixelStride + i * uvRowStride;
                    // NV21 stores V before U in each pair.
                    nv21[pos++] = vBuffer.get(uvPos);
                    nv21[pos++] = uBuffer.get(uvPos);
                }
            }

            // clear resets position and limit, undoing the position calls made above.
            yBuffer.clear();
            vBuffer.clear();
            uBuffer.clear();
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            SyledexLog.d(TAG, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
        }

        return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
    }
}
