/*
 * Drives VINScanner plugin calls end to end through a Robolectric host running MainActivity, with
 * the camera fed the still image named by the camera.image property. Each scan test starts a call
 * and steps the host until the screen dump shows the expected view. It then taps or goes back and
 * reads the last JSON result the call produced. One test checks the recognition tasks directly,
 * and one checks the camera permission calls.
 */
package com.ralderix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.getcapacitor.host.Host;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.Text;
import com.ralderix.hercules3.MainActivity;
import com.ralderix.vinscanner.v1.SyledexTask;
import com.syledex.SyledexConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The VINScanner jobs, through the plugin, the scanner activity and its engines. */
@RunWith(RobolectricTestRunner.class)
public class VINScannerPluginTest {
    /**
     * There is one host per test instance, and JUnit makes a new instance for each test, so
     * results never carry over between tests.
     */
    private final Host host = new Host(MainActivity.class, System.out);

    @After
    public void tearDown() {
        // Clears the image path so that a later test does not scan this test's picture.
        System.clearProperty("camera.image");
    }

    private void camera(String image) {
        // The relative resource path is resolved against the working directory.
        System.setProperty("camera.image", new File("src/test/resources/vin/" + image).getAbsolutePath());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds, stepping the host between checks so that queued
        // work can run. On timeout the failure message carries the current screen dump.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen:\n" + host.screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.step();
        }
    }

    private JSONObject lastResult() {
        // Returns the newest result of any call. The list must not be empty, or get throws.
        return host.results.get(host.results.size() - 1);
    }

    private void awaitReview(String vin) throws InterruptedException {
        // The review screen counts as shown once its VIN text view holds exactly this VIN.
        await(() -> host.screen().contains("idTextVin AppCompatTextView \"" + vin + "\""));
    }

    @Test
    public void visionReadsBarcodeAndAcceptResolvesVin() throws Exception {
        camera("vin-barcode.png");
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
        awaitReview("JH4KA7561PC008269");
        assertTrue(host.tap("idBtnAccept"));
        assertEquals("{\"call\":\"VINScanner.scan\",\"resolve\":{\"vin\":\"JH4KA7561PC008269\"}}", lastResult().toString());
    }

    @Test
    public void visionReadsPrintedVinRescanThenBackRejects() throws Exception {
        camera("vin-text.png");
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
        awaitReview("JH4KA7561PC008269");
        assertTrue(host.tap("idBtnRescan"));
        // Rescan removes the review view at once, and the same still image then yields the same
        // VIN again.
        assertFalse(host.screen().contains("idTextVin"));
        awaitReview("JH4KA7561PC008269");
        host.back();
        assertEquals("User Cancelled Operation", lastResult().getString("reject"));
    }

    @Test
    public void visionOffersNoTextFailingTheCheckAndCancelRejects() throws Exception {
        camera("bad-vin-text.png");
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
        // Steps the host for a fixed 8 seconds instead of awaiting a condition, because what is
        // checked is that no review ever appears.
        for (long end = System.currentTimeMillis() + 8_000; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            host.step();
        }
        assertFalse(host.screen().contains("idTextVin"));
        assertTrue(host.tap("ivCancel"));
        assertEquals("User Cancelled Operation", lastResult().getString("reject"));
    }

    @Test
    public void syledexScanEndsAtTheLicenceRefusal() throws Exception {
        camera("vin-barcode.png");
        host.call("VINScanner", "scan", "{\"engine\":\"syledex\"}");
        // The syledex engine waits on the camera permission, which is granted here. The test ends
        // at the engine's licence error shown on screen.
        host.answerPermissions(true);
        await(() -> host.screen().contains("License key is not valid"));
        System.out.println(host.screen());
        assertTrue(host.tap("ivCancel"));
        assertEquals("User Cancelled Operation", lastResult().getString("reject"));
    }

    @Test
    public void recognitionTasksReportOnceAllHaveArrivedAndCompleteOnFailure() throws Exception {
        List<ITaskResult> reports = new ArrayList<>();
        Task both = new Task();
        both.setText(Tasks.forResult(new Text("", List.of())));
        both.setBarcode(Tasks.forResult(List.of()));
        // The listener of a task with both text and barcode set fires once, with both results
        // present.
        both.addOnSuccessListener(Runnable::run, reports::add);
        Task failing = new Task();
        failing.setText(Tasks.forException(new Exception("no text")));
        // A task whose text source fails still completes, so its complete listener adds a report.
        failing.addOnCompleteListener(reports::add);
        SyledexTask syledex = new SyledexTask(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888),
                new SyledexConfig(RuntimeEnvironment.getApplication(), "", result -> { })).execute();
        // The engine task's success carries nothing the test needs, so null marks its report.
        syledex.addOnSuccessListener(found -> reports.add(null));
        await(() -> reports.size() >= 3);

        // Exactly three reports, after awaiting at least three, means that no task reported twice.
        assertEquals(3, reports.size());
        assertTrue(reports.get(0).getText() != null && reports.get(0).getBarcode() != null);
        assertTrue(syledex.isComplete() && syledex.isSuccessful());
    }

    @Test
    public void requestPermissionsAsksForTheCamera() throws Exception {
        host.call("VINScanner", "checkPermissions", "{}");
        // Before any request the camera reads as prompt. Answering the request grants it, and the
        // last result then shows granted.
        assertEquals("prompt", lastResult().getJSONObject("resolve").getString("camera"));
        host.call("VINScanner", "requestPermissions", "{}");
        host.answerPermissions(true);
        assertEquals("granted", lastResult().getJSONObject("resolve").getString("camera"));
    }
}
