/*
 * Drives the helper's public entry points end to end under Robolectric: scanning a still image,
 * and applying settings from a template, a JSON file and an HTTPS URL served on this machine. Each
 * config gets an empty licence key, so every test also waits for the licence result and expects it
 * refused. Callback outcomes are collected as strings in call order, which lets a test read the
 * success of one call and the failure of the next from their positions in the list.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import com.syledex.Syledex.DecoderType;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SyledexHelperTest {

    /**
     * Enables only QR, sets a region at 10,20 sized 80 by 60, and resolution 1, which
     * assertConfigApplied expects to read back as HIGH.
     */
    static final String CONFIG = "{\"decoder\":{\"QR\":{\"enabled\":true},\"general\":{\"roi_x\":10,\"roi_y\":20,\"roi_w\":80,\"roi_h\":60}},\"syledexResolution\":1}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicReference<Syledex.LicenseCheckResult> licence = new AtomicReference<>();
    /** Held here: the SDK holds its licence listener weakly. */
    private final Syledex.LicenseCheckListener licenceListener = licence::set;
    private final List<String> outcomes = new ArrayList<>();
    private final SyledexConfigCallback callback = new SyledexConfigCallback() {
        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFail(SyledexException exception) {
            outcomes.add("fail: " + exception.getMessage());
        }
    };

    private SyledexConfig config() {
        return new SyledexConfig(context, "", licenceListener);
    }

    /** The config ends refused by the licence server, as every config does. */
    private void assertRefused() throws InterruptedException {
        SyledexViewTest.await(() -> licence.get() != null);
        assertEquals("License key is not valid", licence.get().message);
    }

    private static void assertConfigApplied(SyledexConfig config) {
        // The enabled list must be QR alone; of the region, only the width is checked, against the
        // 80 in CONFIG.
        assertArrayEquals(new DecoderType[]{DecoderType.QR}, config.getDecoderConfig().GetEnabledDecoders());
        assertEquals(80f, config.getRegionOfInterest().width, 0f);
        assertEquals(com.syledex.enums.SyledexResolution.HIGH, config.getSyledexResolution());
    }

    @Test
    public void scanImageOfAVinBarcodeFindsNothingUnlicensed() throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(Barcodes.vinPng().getPath());
        List<Syledex.Result[]> results = new ArrayList<>();

        // Nothing is added until the callback fires, which await waits for; the first callback
        // must carry an empty array even though the image holds a readable VIN.
        SyledexHelper.scanImage(bitmap, config(), (found, thumbnails, full) -> results.add(found), context);

        SyledexViewTest.await(() -> !results.isEmpty());
        assertEquals(0, results.get(0).length);
        assertRefused();
    }

    @Test
    public void vinTemplateEnablesTheVinSymbologies() throws Exception {
        SyledexConfig config = config();

        // outcomes is checked straight after the call with no wait, so the template must report
        // success before the call returns.
        SyledexHelper.applyConfigSettingsFromTemplate(context, config, SyledexConfigTemplate.VIN, callback);

        assertEquals(List.of("success"), outcomes);
        Syledex.Config decoder = config.getDecoderConfig();
        assertArrayEquals(new DecoderType[]{DecoderType.QR, DecoderType.Code128, DecoderType.Code39, DecoderType.Datamatrix},
                decoder.GetEnabledDecoders());
        assertTrue(decoder.enableVINRestrictions);
        // 17 is the length of a VIN, in line with the VIN restriction flag checked just above.
        assertEquals(17, decoder.Code39.minimumLength);
        assertRefused();
    }

    @Test
    public void configFromFile() throws Exception {
        File file = File.createTempFile("syledex", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), CONFIG);
        SyledexConfig config = config();

        // Both file calls are checked without waiting, so each must report before returning; the
        // second names a path that does not exist and must fail, and it uses its own config so the
        // first stays as the JSON left it.
        SyledexHelper.applyConfigSettingsFromFile(config, file.getPath(), callback);
        SyledexHelper.applyConfigSettingsFromFile(config(), file.getPath() + ".missing", callback);

        assertEquals("success", outcomes.get(0));
        assertTrue(outcomes.get(1).startsWith("fail: "));
        assertConfigApplied(config);
        assertRefused();
    }

    @Test
    public void configFromHttpsUrlOnThisMachine() throws Exception {
        File dir = Files.createTempDirectory("configs").toFile();
        Files.writeString(new File(dir, "config.json").toPath(), CONFIG);
        // Port 0 lets the system pick a free port, read back from the server's address.
        HttpsServer server = ConfigServer.start(dir, 0);
        String base = "127.0.0.1:" + server.getAddress().getPort();
        SyledexConfig config = config();
        try {
            SyledexHelper.applyConfigSettingsFromURL(config, "https://" + base + "/config.json", callback);
            // Each await holds the next call back, so the https outcome is index 0 and the plain
            // http one, which must fail, is index 1.
            SyledexViewTest.await(() -> outcomes.size() == 1);
            SyledexHelper.applyConfigSettingsFromURL(config(), "http://" + base + "/config.json", callback);
            SyledexViewTest.await(() -> outcomes.size() == 2);
        } finally {
            // Stopped with no delay inside finally, so the server goes even when an await times
            // out.
            server.stop(0);
        }

        assertEquals("success", outcomes.get(0));
        assertTrue(outcomes.get(1).startsWith("fail: "));
        assertConfigApplied(config);
        assertRefused();
    }
}
