/*
 * Robolectric tests of preview-size choice and camera2 preview setup. The first test gives a
 * legacy Camera.Parameters a list of preview sizes and checks which one
 * CameraSizes.choosePreviewSize picks for each resolution on the default display. The second
 * registers a shadow camera2 device with one YUV output size and an exposure range of -6 to 6,
 * then opens a CameraPreview on a surface view. It waits on a latch for the ready callback, checks
 * that an out-of-range exposure step is clamped into the capture request, and releases the preview
 * only after the camera thread has drained its queued work.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.CameraCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraSizesTest {

    /**
     * Counted down once by onCameraReady, and the camera2 test waits on it for at most ten
     * seconds.
     */
    private final CountDownLatch cameraReady = new CountDownLatch(1);
    /** Held here: the controllers hold their camera callback weakly. */
    private final CameraCallback cameraCallback = new CameraCallback() {
        @Override
        public void onCameraReady() {
            cameraReady.countDown();
        }

        // Failures are ignored here, so a camera that fails to open shows up only as the latch
        // timing out.
        @Override
        public void onCameraFailedToOpen(String reason) {
        }
    };

    /**
     * Overrides camera 0's supported preview sizes with the given list, then asks for the size
     * that best fits the resolution on the default display.
     */
    private static Size choose(SyledexResolution resolution, String sizes) {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // The list uses the Camera parameter format of WIDTHxHEIGHT entries separated by commas.
        parameters.set("preview-size-values", sizes);
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return CameraSizes.choosePreviewSize(display, parameters, new CameraSizes.AspectSize(resolution.getWidth(), resolution.getHeight()));
    }

    @Test
    public void previewSizeFollowsTheResolutionThenTheDisplayShape() {
        // A mix of 4:3 and 16:9 sizes that contains both resolutions exactly.
        String sizes = "640x480,1280x720,1280x960,1920x1080";
        // When the list has an exact match for the requested size, that size is taken.
        assertEquals(new Size(1280, 720), choose(SyledexResolution.NORMAL, sizes));
        assertEquals(new Size(1920, 1080), choose(SyledexResolution.HIGH, sizes));
        // 1200x768 has 1280x720's area and is nearer the display's shape (320x470)
        assertEquals(new Size(1200, 768), choose(SyledexResolution.NORMAL, "1280x720,1200x768"));
        // no size near the area: the nearest by width and height
        assertEquals(new Size(1280, 720), choose(SyledexResolution.HIGH, "640x480,1280x720"));
    }

    @Test
    public void camera2PreviewAppliesTheExposureStepWithinTheCamerasRange() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A single YUV_420_888 output size of 1280x720, the same size as NORMAL.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The exposure compensation range in steps, so the 9 set below lies above its upper bound
        // of 6.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Registered under the id "0", which is the id the preview opens below.
        shadowOf(manager).addCamera("0", characteristics);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectSurfaceView viewFinder = new AspectSurfaceView(activity);
        // Attaching the view finder puts it in the activity's layout, where its surface can be
        // created.
        activity.setContentView(viewFinder);
        // The first weak reference is empty, and the callback's weak reference stays valid because
        // the field above holds it strongly.
        CameraPreview preview = new CameraPreview(manager, "0", new WeakReference<>(null), new WeakReference<>(cameraCallback));
        preview.open(viewFinder);
        // Runs the pending main-looper work so that opening can go ahead.
        shadowOf(Looper.getMainLooper()).idle();
        // After ten seconds the test fails instead of hanging.
        assertTrue(cameraReady.await(10, TimeUnit.SECONDS));

        // the step is clamped into the camera's range and reaches the request
        preview.setExposureCompensation(9f);
        // The private builder is read through reflection so the value actually placed in the
        // request is checked.
        CaptureRequest.Builder request = ReflectionHelpers.getField(preview, "requestBuilder");
        // 9 is clamped to the range's upper bound of 6.
        assertEquals((Integer) 6, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // onCameraReady comes from inside onConfigured, which then starts the repeating request on
        // the camera thread: release only once that message has finished, as the app does
        CountDownLatch configured = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(preview, "cameraHandler")).post(configured::countDown);
        assertTrue(configured.await(10, TimeUnit.SECONDS));
        // Reached only after the marker posted behind the configuration work has run.
        preview.release();
    }
}
