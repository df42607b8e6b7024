package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import scanner.state.CameraState;

@RunWith(RobolectricTestRunner.class)
public class SyledexViewTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void liveScanningReachesTheDecoderAndEndsUnlicensed() throws Exception {
        System.setProperty("camera.image", Barcodes.vinPng().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Syledex.LicenseCheckResult> licence = new AtomicReference<>();
        SyledexView view = new SyledexView(activity);
        activity.setContentView(view);
        view.config = new SyledexConfig(activity, "", licence::set);
        List<byte[]> frames = new ArrayList<>();
        List<Syledex.Result[]> results = new ArrayList<>();
        view.setPreviewFramesCallback((data, width, height, orientation, image) -> frames.add(data));

        view.startScanning((found, thumbnails, full) -> results.add(found));
        await(() -> frames.size() >= 3 && licence.get() != null);

        assertEquals(CameraState.DECODING_ACTIVE, view.getSyledexState());
        assertEquals("License key is not valid", licence.get().message);
        assertEquals(1, licence.get().code);
        assertEquals((byte) 235, frames.get(0)[0]); // the white quiet zone, as the decoder saw it
        assertTrue(results.isEmpty());

        List<Object> answers = new ArrayList<>();
        view.isFlashAvailable(answers::add);
        view.getMaxZoomFactor(answers::add);
        view.setFlashEnabled(true);
        view.setZoomFactor(2f);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraController"), "camera");
        assertEquals(List.of(true, 4f), answers);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(2, camera.getParameters().getZoom());

        view.pauseScanning();
        assertEquals(CameraState.PREVIEW_ACTIVE, view.getSyledexState());
        view.stopScanning();
        assertEquals(CameraState.CAMERA_READY, view.getSyledexState());
        assertTrue(results.isEmpty());
    }
}
