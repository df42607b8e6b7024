/*
 * Checks the VIN scanner's building blocks without the full scan flow. It covers the check-digit
 * validator and parser, and the target box that decides which recognised text counts. It also
 * covers the task and its listeners, the plugin's handling of the scanner activity's result codes,
 * and MultiImageProcessor alternating barcode and text frames from a camera fed a still image.
 * Found serves as the scan listener throughout: it records each text reported and never claims a
 * match.
 */
package com.ralderix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.host.Host;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.Text;
import com.ralderix.hercules3.MainActivity;
import com.ralderix.vinscanner.textdetector.TextGraphic;
import com.ralderix.vinscanner.v1.MultiImageProcessor;
import com.syledex.SyledexConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules the VIN scanner rests on: VIN checks and parsing, the target box, the task flow, the
 * alternation of frames, result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class VinRulesTest {

    @Test
    public void vinCheck() {
        // A known-good VIN. Each case below breaks one rule while staying close to this one.
        assertTrue(VinValidatorKt.isValidVIN("JH4KA7561PC008269"));
        assertTrue("remainder 10 gives X", VinValidatorKt.isValidVIN("WDBRF61JX3F412345"));
        assertFalse("check digit", VinValidatorKt.isValidVIN("JH4KA7561PC008268"));
        assertFalse("length", VinValidatorKt.isValidVIN("JH4KA7561PC00826"));
        assertFalse("I, O, Q", VinValidatorKt.isValidVIN("JH4KA7561PC0O8269"));
        assertFalse("tenth character U", VinValidatorKt.isValidVIN("JH4KA7567UC008269"));
        assertFalse("lower case", VinValidatorKt.isValidVIN("jh4ka7561pc008269"));
        assertFalse("one character repeated", VinValidatorKt.isValidVIN("11111111111111111"));
    }

    @Test
    public void vinParsing() {
        assertEquals("cleaned: upper case, O read as 0", "JH4KA7561PC008269", VinValidatorKt.parseVIN("jh4ka7561pcOo8269"));
        assertEquals("first valid window of a longer text", "JH4KA7561PC008269", VinValidatorKt.parseVIN("VIN:JH4KA7561PC008269"));
        // With no valid 17-character window, the text comes back unchanged and still invalid, so a
        // parsed value is no proof of validity.
        assertEquals("no valid VIN: the input as given", "JH4KA7561PC008268", VinValidatorKt.parseVIN("JH4KA7561PC008268"));
    }

    /** Collects what a scan reports. */
    private static final class Found implements ScanListener {
        /**
         * Every text the graphics report, in the order reported.
         */
        final List<String> texts = new ArrayList<>();

        public void onTextFound(String text) {
            texts.add(text);
        }

        public boolean onBarcodeFound(String barcode) {
            // Never accepting a barcode or claiming a match keeps the scan from stopping, so the
            // test sees every text.
            return false;
        }

        public boolean hasMatch() {
            return false;
        }
    }

    private static List<String> textFound(String word, Rect box) {
        // The overlay and the image source are both 1000x2000, and the boxes below are given in
        // that shared space.
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 1000, 2000);
        overlay.setImageSourceInfo(1000, 2000);
        List<Point> corners = Collections.emptyList();
        // The element, line and block all share the one word and box, so the whole text is a
        // single piece placed exactly at the box.
        Text.Element element = new Text.Element(word, box, corners, "und", null, 0f, 1f, new ArrayList<>());
        Text.Line line = new Text.Line(word, box, corners, "und", null, Collections.singletonList(element), 0f, 1f);
        Text text = new Text(word, Collections.singletonList(
                new Text.TextBlock(word, box, corners, "und", null, Collections.singletonList(line))));
        Found found = new Found();
        Bitmap frame = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        overlay.add(new TextGraphic(overlay, text, found, false, frame));
        // Drawing the graphic is what reports text to the listener; nothing is found before this
        // call.
        overlay.draw(new Canvas(frame));
        return found.texts;
    }

    @Test
    public void textCountsOnlyAValidVinWhollyInsideTheTargetBox() {
        // portrait 1000x2000: the target box runs from (75, 800) to (925, 1200)
        assertEquals(Collections.singletonList("JH4KA7561PC008269"), textFound("JH4KA7561PC008269", new Rect(100, 950, 900, 1050)));
        // The left edge at 50 lies outside the box's left edge at 75, so partial overlap is not
        // enough.
        assertTrue("crosses the box's edge", textFound("JH4KA7561PC008269", new Rect(50, 950, 900, 1050)).isEmpty());
        // Rows 100 to 200 lie wholly above the box's top at 800.
        assertTrue("above the box", textFound("JH4KA7561PC008269", new Rect(100, 100, 900, 200)).isEmpty());
        assertTrue("fails the check", textFound("JH4KA7561PC008268", new Rect(100, 950, 900, 1050)).isEmpty());
    }

    @Test
    public void taskReportsTheFirstSourceThenReplays() {
        Text text = new Text("", Collections.emptyList());
        Task task = new Task();
        task.setText(Tasks.forResult(text));
        List<ITaskResult> results = new ArrayList<>();
        task.addOnSuccessListener(Runnable::run, results::add);
        // Idling the main looper delivers the result. Only the text source was set, so the barcode
        // stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertSame(text, results.get(0).getText());
        assertNull(results.get(0).getBarcode());
        // This listener is added after completion with no idling, and it is called at once with
        // the same stored result object.
        task.addOnSuccessListener(Runnable::run, results::add);
        assertSame("a later listener gets the stored result", results.get(0), results.get(1));

        Task failing = new Task();
        Exception error = new Exception("no text");
        failing.setText(Tasks.forException(error));
        List<Exception> failures = new ArrayList<>();
        // A failed source reaches the failure listeners with its own exception instance.
        failing.addOnFailureListener(Runnable::run, failures::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(error), failures);
    }

    @Test
    public void scannerResultCodes() throws Exception {
        Host host = new Host(MainActivity.class, System.out);
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
        Activity scanner = host.top();
        scanner.setResult(Activity.RESULT_CANCELED);
        scanner.finish();
        host.step();
        assertTrue("any other code leaves the call pending", host.busy() && host.results.isEmpty());

        // A second scan starts while the first is still pending. Finishing with RESULT_OK but no
        // data rejects the call, and that rejection is the first result of the whole test.
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
        scanner = host.top();
        scanner.setResult(Activity.RESULT_OK);
        scanner.finish();
        host.step();
        assertEquals("Cannot Find BarCode", host.results.get(0).getString("reject"));
    }

    private static void drawn(GraphicOverlay overlay) {
        // The canvas size matches the 640x940 overlay.
        overlay.draw(new Canvas(Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888)));
    }

    /** Processes the camera's next frame and waits until the processor has closed it. */
    private static void processNext(MultiImageProcessor processor, BlockingQueue<ImageProxy> frames, GraphicOverlay overlay)
            throws InterruptedException {
        // Waits up to 10 seconds for the camera to deliver a frame.
        ImageProxy frame = frames.poll(10, TimeUnit.SECONDS);
        processor.processImageProxy(frame, overlay);
        // The analyzer is not handed the next frame until the processor has closed this one, so an
        // empty queue means processing is still running. Idling the main looper lets its
        // main-thread callbacks finish.
        while (frames.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void framesAlternateBarcodeAndTextAndKeepTheOtherKind() throws Exception {
        // The camera shows the printed-VIN image in every frame.
        System.setProperty("camera.image", new File("src/test/resources/vin/vin-text.png").getAbsolutePath());
        Host host = new Host(MainActivity.class, System.out);
        GraphicOverlay overlay = new GraphicOverlay(host.bridge, null);
        overlay.layout(0, 0, 640, 940);
        overlay.setImageSourceInfo(640, 940);
        Found found = new Found();
        MultiImageProcessor processor = new MultiImageProcessor(host.bridge, found,
                new SyledexConfig(host.bridge, "", result -> { }), "vision");
        BlockingQueue<ImageProxy> frames = new LinkedBlockingQueue<>();
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        // The direct executor queues each frame as it arrives, and processNext takes the frames
        // one at a time.
        analysis.setAnalyzer(Runnable::run, frames::add);
        // host.bridge serves as both the context and the lifecycle owner for the camera binding.
        ProcessCameraProvider.getInstance(host.bridge).get().bindToLifecycle(host.bridge, CameraSelector.DEFAULT_BACK_CAMERA, analysis);
        try {
            processNext(processor, frames, overlay);
            drawn(overlay);
            assertTrue("first frame: barcodes only", found.texts.isEmpty());
            processNext(processor, frames, overlay);
            drawn(overlay);
            assertEquals("second frame: text", Collections.singletonList("JH4KA7561PC008269"), found.texts);
            processNext(processor, frames, overlay);
            drawn(overlay);
            // Two texts after the barcode frame mean that the text graphic kept from frame two
            // reported its VIN again on this draw.
            assertEquals("third frame: barcodes, the text kept", 2, found.texts.size());
        } finally {
            // Runs even if an assertion fails, so later tests start with no bound camera, no
            // running processor and no image path.
            ProcessCameraProvider.getInstance(host.bridge).get().unbindAll();
            processor.stop();
            System.clearProperty("camera.image");
        }
    }
}
