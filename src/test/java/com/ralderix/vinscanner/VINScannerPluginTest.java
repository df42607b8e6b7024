package com.ralderix.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.host.Host;
import com.ralderix.hercules3.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The VINScanner jobs, through the plugin, the scanner activity and its engines. */
@RunWith(RobolectricTestRunner.class)
public class VINScannerPluginTest {
    private final Host host = new Host(MainActivity.class, System.out);

    @After
    public void tearDown() {
        System.clearProperty("camera.image");
    }

    private void camera(String image) {
        System.setProperty("camera.image", new File("src/test/resources/vin/" + image).getAbsolutePath());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen:\n" + host.screen(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.step();
        }
    }

    private JSONObject lastResult() {
        return host.results.get(host.results.size() - 1);
    }

    private void awaitReview(String vin) throws InterruptedException {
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
        assertFalse(host.screen().contains("idTextVin"));
        awaitReview("JH4KA7561PC008269");
        host.back();
        assertEquals("User Cancelled Operation", lastResult().getString("reject"));
    }

    @Test
    public void visionOffersNoTextFailingTheCheckAndCancelRejects() throws Exception {
        camera("bad-vin-text.png");
        host.call("VINScanner", "scan", "{\"engine\":\"vision\"}");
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
        host.answerPermissions(true);
        await(() -> host.screen().contains("License key is not valid"));
        System.out.println(host.screen());
        assertTrue(host.tap("ivCancel"));
        assertEquals("User Cancelled Operation", lastResult().getString("reject"));
    }

    @Test
    public void requestPermissionsAsksForTheCamera() throws Exception {
        host.call("VINScanner", "checkPermissions", "{}");
        assertEquals("prompt", lastResult().getJSONObject("resolve").getString("camera"));
        host.call("VINScanner", "requestPermissions", "{}");
        host.answerPermissions(true);
        assertEquals("granted", lastResult().getJSONObject("resolve").getString("camera"));
    }
}
