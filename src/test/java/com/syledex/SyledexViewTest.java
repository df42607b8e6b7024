/*
 * Runs the scanning view inside a Robolectric activity: live scanning over frames from the test
 * camera, the overlay views, and the camera permission flow, both granted after an interrupted
 * request and denied. The tests expect the view to request permission, then decode, drop to
 * preview on pause and to camera ready on stop. Work posted to the main looper runs only when a
 * test idles that looper, which await and the explicit idle calls do; await is also used by the
 * helper tests.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import scanner.overlay.BarcodeOverlay;
import scanner.state.CameraState;

@RunWith(RobolectricTestRunner.class)
public class SyledexViewTest {

    private final AtomicReference<Syledex.LicenseCheckResult> licence = new AtomicReference<>();
    /** Held here: the SDK holds its licence listener weakly. */
    private final Syledex.LicenseCheckListener licenceListener = licence::set;

    /**
     * Idles the main looper and sleeps 20 ms up to 1500 times, about 30 s plus idle time, so
     * posted callbacks and background work both progress; the final assert fails with timed out if
     * the condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void liveScanningReachesTheDecoderAndEndsUnlicensed() throws Exception {
        // The test camera reads this setting when it opens, so it is set before scanning; camera
        // permission is granted ahead so no request interrupts the scan.
        System.setProperty("camera.image", Barcodes.vinPng().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyledexView view = new SyledexView(activity);
        activity.setContentView(view);
        view.config = new SyledexConfig(activity, "", licenceListener);
        List<byte[]> frames = new ArrayList<>();
        List<Syledex.Result[]> results = new ArrayList<>();
        view.setPreviewFramesCallback((data, width, height, orientation, image) -> frames.add(data));
        view.config.setRegionOfInterestVisible(true);

        view.startScanning((found, thumbnails, full) -> results.add(found));
        // Waits for three frames and a licence result; the empty key must then give code 1 and the
        // not-valid message while decoding stays active.
        await(() -> frames.size() >= 3 && licence.get() != null);

        assertEquals(CameraState.DECODING_ACTIVE, view.getSyledexState());
        assertEquals("License key is not valid", licence.get().message);
        assertEquals(1, licence.get().code);
        // 235 is the test camera's luma for white: (66·255 + 129·255 + 25·255 + 128) >> 8 = 219,
        // plus 16.
        assertEquals((byte) 235, frames.get(0)[0]); // the white quiet zone, as the decoder saw it
        assertTrue(results.isEmpty());
        ViewGroup preview = (ViewGroup) view.getChildAt(0);
        // The preview is the view's first child; with the region set visible, both the region and
        // outline overlays must be in it.
        assertTrue(overlays(preview).containsAll(List.of("RegionView", "LocationOutlineView")));
        view.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[0]);
        // Emptying the enabled decoders must bring up the empty-state overlay on a later pass,
        // hence await.
        await(() -> overlays(preview).contains("EmptyStateView"));

        List<Object> answers = new ArrayList<>();
        view.isFlashAvailable(answers::add);
        view.getMaxZoomFactor(answers::add);
        view.setFlashEnabled(true);
        view.setZoomFactor(2f);
        // cameraController and its camera are private, so reflection reads them to check the
        // parameters actually set.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraController"), "camera");
        // The test camera lists torch among its flash modes, and its top zoom ratio is 400; a
        // factor of 2 must select zoom index 2, the ratio 200.
        assertEquals(List.of(true, 4f), answers);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(2, camera.getParameters().getZoom());

        view.pauseScanning();
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
        view.stopScanning();
        assertEquals(CameraState.CAMERA_READY, view.getSyledexState());
        assertTrue(results.isEmpty());
    }

    @Test
    public void overlayViewsAreAddedOnceAndTheOutlineLastsThroughItsFade() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        BarcodeOverlay overlay = new BarcodeOverlay(container);
        Syledex.BKRect rect = new Syledex.BKRect(10, 10, 80, 80);

        // twice before the posted adds run, then hidden and shown again at once
        overlay.showOutline();
        overlay.showOutline();
        overlay.showRegion(rect, Color.RED, 2f, 0x40000000, 15f);
        overlay.showRegion(rect, Color.RED, 2f, 0x40000000, 15f);
        shadowOf(Looper.getMainLooper()).idle();
        overlay.hideOutline();
        overlay.showOutline();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one of each overlay may exist, in the order first shown, despite the repeated and
        // interleaved calls.
        assertEquals(List.of("RegionView", "LocationOutlineView"), overlays(container));

        Syledex.BKLocation location = new Syledex.BKLocation();
        // Points (0,0), (50,0), (0,50), (50,50), on an image and a view both 100 by 100.
        for (int i = 0; i < 4; i++) {
            location.points[i] = new Syledex.BKPoint();
            location.points[i].x = i % 2 * 50;
            location.points[i].y = i / 2 * 50;
        }
        overlay.showLocations(100, 100, 100, 100, new Syledex.BKLocation[]{location}, Color.GREEN, 3f, null);
        // Only the first posted task runs, so the outline is checked while later posted work still
        // waits.
        shadowOf(Looper.getMainLooper()).runOneTask();
        View outline = container.getChildAt(1);
        Canvas canvas = new Canvas();
        // while the fade runs, each of its frames draws the outline
        outline.draw(canvas);
        outline.draw(canvas);
        // getDrawnPath(1) needs a second recorded path, so the second draw must still draw the
        // outline.
        assertFalse(shadowOf(canvas).getDrawnPath(1).isEmpty());
    }

    /**
     * Simple class names of the children in order, so tests can check both which overlays exist
     * and how many.
     */
    private static List<String> overlays(ViewGroup preview) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < preview.getChildCount(); i++) {
            names.add(preview.getChildAt(i).getClass().getSimpleName());
        }
        return names;
    }

    /**
     * No results gives empty names and results, the shape of an interrupted request; otherwise
     * names holds CAMERA alone beside the given result.
     */
    private static Intent permissionAnswer(int... grant) {
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, grant.length == 0 ? new String[0] : new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grant);
    }

    @Test
    public void permissionFragmentAsksThenScans() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyledexView view = new SyledexView(activity);
        activity.setContentView(view);
        view.config = new SyledexConfig(activity, "", licenceListener);

        view.startScanning((found, thumbnails, full) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraState.REQUESTING_PERMISSION, view.getSyledexState());
        // Robolectric records the permission request as an activity started for result; answering
        // that intent below plays the user's reply.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        // An interrupted request (empty answer) drops the scan; the next one asks again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, permissionAnswer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
        view.startScanning((found, thumbnails, full) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Granted in the app too, so a later permission check agrees with the grant in the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, permissionAnswer(PackageManager.PERMISSION_GRANTED));
        await(() -> view.getSyledexState() == CameraState.DECODING_ACTIVE);
    }

    @Test
    public void deniedPermissionDropsTheScanAndIsNotAskedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyledexView view = new SyledexView(activity);
        activity.setContentView(view);
        view.config = new SyledexConfig(activity, "", licenceListener);
        List<Boolean> flash = new ArrayList<>();

        // Asked before any camera opens; after the denial it must answer false, exactly once.
        view.isFlashAvailable(flash::add);
        view.startScanning((found, thumbnails, full) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, permissionAnswer(PackageManager.PERMISSION_DENIED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
        assertEquals(List.of(false), flash);

        // A second start after a denial must not ask again but show a dialog titled with the
        // permission warning; its negative button leaves the camera not ready.
        view.startCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bkd_camera_permission_warning), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraState.CAMERA_NOT_READY, view.getSyledexState());
    }
}
