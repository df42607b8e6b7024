/*
 * Pins down the SDK's data rules without a camera. A config written to JSON and read into a fresh
 * config must write out the same text, and malformed nodes must throw JSONException while leaving
 * earlier values in place. Every template must enable some decoder, a region of interest is
 * validated and then mapped onto the image, the crop around a polygon has a set size, and repeated
 * results are filtered by time using a list kept across calls. Configs are built from an empty
 * licence key with a listener that ignores the result.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Surface;

import com.syledex.Syledex.DecoderType;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

/** The rules the SDK's jobs rest on: config JSON, templates, the region of interest, the duplicate filter. */
@RunWith(RobolectricTestRunner.class)
public class SyledexRulesTest {

    /**
     * Discards the licence result, which these tests never check.
     */
    private final Syledex.LicenseCheckListener licenceListener = result -> { };

    private SyledexConfig config() {
        return new SyledexConfig(RuntimeEnvironment.getApplication(), "", licenceListener);
    }

    @Test
    public void configGoesToJsonAndBackAndBadNodesAreRefused() throws Exception {
        SyledexConfig config = config();
        Syledex.Config decoder = config.getDecoderConfig();
        decoder.SetEnabledDecoders(new DecoderType[]{DecoderType.Code39, DecoderType.Msi});
        decoder.Code39.checksumType = Syledex.Code39ChecksumType.Enabled;
        decoder.Msi.setLengthRange(4, 12);
        decoder.decodingSpeed = Syledex.DecodingSpeed.Slow;
        decoder.Datamatrix.dpmMode = decoder.enableMisshaped1D = decoder.upcEanDeblur = decoder.enableVINRestrictions = true;
        config.setRegionOfInterest(5, 10, 50, 40);
        config.setSyledexResolution(SyledexResolution.HIGH);
        config.setBeepOnSuccessEnabled(false);
        config.setThresholdBetweenDuplicatesScans(2);
        String json = SyledexHelper.configToJSONString(config);

        SyledexConfig copy = config();
        SyledexHelper.applyJsonToConfig(copy, new JSONObject(json));
        // Equal JSON text after the round trip shows every field set above survives being written
        // and read back.
        assertEquals(json, SyledexHelper.configToJSONString(copy));
        assertArrayEquals(new DecoderType[]{DecoderType.Code39, DecoderType.Msi}, copy.getDecoderConfig().GetEnabledDecoders());
        Syledex.Config copied = copy.getDecoderConfig();
        // copied is the copy's own decoder object, so this and the later checks read the state the
        // JSON left in it.
        assertTrue(copied.Datamatrix.dpmMode && copied.enableMisshaped1D && copied.upcEanDeblur && copied.enableVINRestrictions);

        // Each string breaks one rule: a speed of 7, a lone roi_x without the other three, roi_x
        // 60 with width 50 reaching 110, a minimum length above the maximum, a checksum of 5, and
        // resolution 2.
        for (String bad : new String[]{
                "{\"decoder\":{\"general\":{\"decodingSpeed\":7}}}",
                "{\"decoder\":{\"general\":{\"roi_x\":1}}}",
                "{\"decoder\":{\"general\":{\"roi_x\":60,\"roi_y\":0,\"roi_w\":50,\"roi_h\":10}}}",
                "{\"decoder\":{\"Msi\":{\"minimumLength\":9,\"maximumLength\":3}}}",
                "{\"decoder\":{\"Code39\":{\"checksum\":5}}}",
                "{\"syledexResolution\":2}"}) {
            // The bad string doubles as the assertion message, so a failure names the input that
            // was let through.
            assertThrows(bad, JSONException.class, () -> SyledexHelper.applyJsonToConfig(config(), new JSONObject(bad)));
        }
        // A refused speed, formatting or checksum leaves the value it had.
        for (String bad : new String[]{"{\"general\":{\"decodingSpeed\":7}}", "{\"general\":{\"formattingType\":9}}", "{\"Code39\":{\"checksum\":5}}"}) {
            assertThrows(bad, JSONException.class, () -> SyledexHelper.applyJsonToConfig(copy, new JSONObject("{\"decoder\":" + bad + "}")));
        }
        assertEquals(Syledex.DecodingSpeed.Slow, copied.decodingSpeed);
        // formattingType was never set, so after 9 is refused the copy must still hold the same
        // value as the original config.
        assertEquals(decoder.formattingType, copied.formattingType);
        assertEquals(Syledex.Code39ChecksumType.Enabled, copied.Code39.checksumType);
    }

    @Test
    public void eachTemplateSelectsItsOwnSymbologies() {
        ArrayList<String> failures = new ArrayList<>();
        SyledexConfigCallback callback = new SyledexConfigCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(SyledexException exception) {
                failures.add(exception.getMessage());
            }
        };
        for (SyledexConfigTemplate template : SyledexConfigTemplate.values()) {
            SyledexConfig config = config();
            SyledexHelper.applyConfigSettingsFromTemplate(RuntimeEnvironment.getApplication(), config, template, callback);
            // The template name is the failure message, so a template that enables nothing is
            // named here.
            assertTrue(template.getTemplateName(), config.getDecoderConfig().GetEnabledDecoders().length > 0);
        }
        // Comparing against an empty list prints every onFail message if any template failed.
        assertEquals(new ArrayList<String>(), failures);

        SyledexConfig retail = config();
        SyledexHelper.applyConfigSettingsFromTemplate(RuntimeEnvironment.getApplication(), retail, SyledexConfigTemplate.RETAIL_1D, callback);
        assertArrayEquals(new DecoderType[]{DecoderType.UpcA, DecoderType.UpcE, DecoderType.UpcE1, DecoderType.Ean13, DecoderType.Ean8},
                retail.getDecoderConfig().GetEnabledDecoders());
        SyledexConfig dpm = config();
        SyledexHelper.applyConfigSettingsFromTemplate(RuntimeEnvironment.getApplication(), dpm, SyledexConfigTemplate.DPM, callback);
        assertTrue(dpm.getDecoderConfig().Datamatrix.dpmMode);
    }

    private static void assertRegion(Syledex.BKRect rect, float left, float top, float width, float height) {
        assertArrayEquals(new float[]{left, top, width, height}, new float[]{rect.left, rect.top, rect.width, rect.height}, 0.01f);
    }

    @Test
    public void regionOfInterestIsCheckedAndMappedToTheImage() {
        SyledexConfig config = config();
        // 95 plus width 10 gives 105, and width 0 is empty; both must throw before any region is
        // applied.
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(95, 0, 10, 10));
        assertThrows(IllegalArgumentException.class, () -> config.setRegionOfInterest(0, 0, 0, 10));
        // Fetched once before the calls below, so the asserts pass only if the config updates this
        // same rect object.
        Syledex.BKRect applied = config.getDecoderConfig().regionOfInterest;

        config.setRegionOfInterest(10, 10, 30, 50);
        // The expected values are the region scaled by 1000/1200 on the vertical axis and centred:
        // height 50 gives 41.67 and top 10 gives 10/1.2 + (100 − 83.33)/2 = 16.67, while left and
        // width stay; the identical call repeated must return false.
        assertTrue(config.applyRegionOfInterest(false, 1, 1000, 1000, 1000, 1200));
        assertRegion(applied, 10, 16.67f, 30, 41.67f);
        assertFalse(config.applyRegionOfInterest(false, 1, 1000, 1000, 1000, 1200));

        config.setRegionOfInterest(10, 20, 30, 40);
        // Here the region turns a quarter: left takes the old top 20, top is 100 − 10 − 30 = 60,
        // and width and height swap to 40 and 30.
        assertTrue(config.applyRegionOfInterest(false, 0, 1000, 1000, 1000, 1000));
        assertRegion(applied, 20, 60, 40, 30);
        // The opposite quarter turn: left is 100 − 20 − 40 = 40 and top takes the old left 10.
        assertTrue(config.applyRegionOfInterest(true, 2, 1000, 1000, 1000, 1000));
        assertRegion(applied, 40, 10, 40, 30);
    }

    @Test
    public void thumbnailWithNoBlurIsTheCropItself() {
        // Corners (10,10), (90,10), (90,50), (10,50) span 80 by 40; the expected crop is 92 by 52,
        // 12 more each way, with blur 0 and no swap of sides for the 90 degree rotation.
        Syledex.BKPoint[] polygon = new Syledex.BKPoint[4];
        for (int i = 0; i < 4; i++) {
            polygon[i] = new Syledex.BKPoint();
            polygon[i].x = i == 1 || i == 2 ? 90 : 10;
            polygon[i].y = i < 2 ? 10 : 50;
        }
        Bitmap source = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);

        Bitmap crop = BitmapUtils.cropAndBlurRegion(source, polygon, 10, 0, Surface.ROTATION_90, RuntimeEnvironment.getApplication());

        assertEquals(92, crop.getWidth());
        assertEquals(52, crop.getHeight());
    }

    private static Syledex.Result result(String text) {
        // Only the text is set, so results passed to the filter here differ in nothing but their
        // text.
        Syledex.Result result = new Syledex.Result();
        result.textualData = text;
        return result;
    }

    @Test
    public void duplicateFilterDropsRepeatsWithinTheThreshold() {
        // recent is the filter's memory and is shared by every call below, which is why the second
        // call drops the VIN the first one passed.
        ArrayList<TimestampedValue<Date, String>> recent = new ArrayList<>();
        Syledex.Result vin = result("1HGCM82633A004352");

        assertEquals(2, BitmapUtils.filterResults(recent, new Syledex.Result[]{vin, result("other")}, 5).length);
        assertEquals(0, BitmapUtils.filterResults(recent, new Syledex.Result[]{vin}, 5).length);

        // An entry for old stamped 6000 ms back must not block old under threshold 5; with
        // threshold 0 the VIN is still expected to be dropped.
        recent.add(new TimestampedValue<>(new Date(System.currentTimeMillis() - 6000), "old"));
        assertEquals(1, BitmapUtils.filterResults(recent, new Syledex.Result[]{result("old")}, 5).length);
        assertEquals(0, BitmapUtils.filterResults(recent, new Syledex.Result[]{vin}, 0).length);
    }
}
