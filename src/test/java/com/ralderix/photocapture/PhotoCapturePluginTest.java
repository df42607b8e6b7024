/*
 * Tests the PhotoCapture plugin's takePhoto, its permission methods, the camera screen and gallery
 * import through a Host, using JPEGs written to a temporary folder with a chosen EXIF orientation.
 * jpeg writes each file, capture publishes its path in the system property camera.image and taps
 * the capture button, and resolvedSizes decodes every data URL the call resolved with.
 * Orientations of 90 or 270 swap the sides, so a 40x20 file stored with ROTATE_90 comes back as
 * 20x40. awaitImport waits for gallery picks, which finish off the test thread.
 */
package com.ralderix.photocapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.host.Host;
import com.ralderix.hercules3.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PhotoCapturePluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    /** A JPEG of width x height pixels as stored, with the given EXIF orientation. */
    private static File jpeg(File file, int width, int height, int exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill; only the size and orientation matter to the tests.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        // saveAttributes rewrites the JPEG just written, adding the orientation tag.
        exif.saveAttributes();
        return file;
    }

    private JSONObject last() {
        // The newest result, read without waiting; tests use it right after an action whose result
        // must already be recorded.
        return host.results.get(host.results.size() - 1);
    }

    /** Width x height of each JPEG data URL that the call resolved with. */
    private String resolvedSizes() throws Exception {
        JSONArray images = last().getJSONObject("resolve").getJSONArray("base64");
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < images.length(); i++) {
            byte[] data = jpegOf(images.getString(i));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            sizes.append(i > 0 ? " " : "").append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
        }
        return sizes.toString();
    }

    private static byte[] jpegOf(String dataUrl) {
        // The prefix is exactly 23 characters; a shorter string makes substring throw before the
        // compare.
        assertEquals("data:image/jpeg;base64,", dataUrl.substring(0, 23));
        return Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
    }

    /** Starts the app, calls takePhoto and lets the camera open. */
    private void takePhoto(String options) throws Exception {
        host = new Host(MainActivity.class, System.out);
        // The permission is answered as granted right after the call so the camera screen can
        // open.
        host.call("PhotoCapture", "takePhoto", options);
        host.answerPermissions(true);
    }

    private void capture(int width, int height, int exifOrientation) throws Exception {
        // Each capture gets a new file from the temporary folder.
        System.setProperty("camera.image", jpeg(folder.newFile(), width, height, exifOrientation).getPath());
        host.tap("btnCaptureImage");
    }

    /** Waits for the picked images to be processed on the pool threads. */
    private void awaitImport() throws Exception {
        // Polls up to 500 times, about 5 s of sleeping, until the Done view is fully opaque; it
        // returns without failing, so a timeout shows up in the next assertion.
        for (int i = 0; i < 500 && host.top().findViewById(R.id.tvDone).getAlpha() < 1; i++) {
            Thread.sleep(10);
            host.step();
        }
    }

    @Test
    public void checkAndRequestTheCameraPermissionAgainAfterARefusal() throws Exception {
        host = new Host(MainActivity.class, System.out);
        host.call("PhotoCapture", "checkPermissions", "{}");
        // Results are compared as whole JSON text.
        assertEquals("{\"camera\":\"prompt\"}", last().getJSONObject("resolve").toString());
        host.call("PhotoCapture", "requestPermissions", "{}");
        host.answerPermissions(false);
        // A refused request resolves with denied rather than rejecting.
        assertEquals("{\"camera\":\"denied\"}", last().getJSONObject("resolve").toString());
        // after a refusal the next request asks again, and its answer reaches the call
        host.call("PhotoCapture", "requestPermissions", "{}");
        host.answerPermissions(true);
        assertEquals("{\"camera\":\"granted\"}", last().getJSONObject("resolve").toString());
    }

    @Test
    public void multipleModeReturnsTheCapturesLeftInTheStripTurnedUpright() throws Exception {
        takePhoto("{}");
        capture(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        capture(60, 20, ExifInterface.ORIENTATION_ROTATE_90);
        capture(80, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // Removes the first capture, so the 40x20 one is missing from the result.
        host.tap("ivRemoveImage");
        host.tap("tvDone");
        // Each 90-degree tag swaps the sides: 60x20 and 80x20 come back as 20x60 and 20x80.
        assertEquals("20x60 20x80", resolvedSizes());
    }

    @Test
    public void singleModeResolvesWithTheFirstCapture() throws Exception {
        takePhoto("{\"mode\":1,\"max\":5}");
        // tap returns false, so Done cannot be tapped before anything is taken.
        assertFalse(host.tap("tvDone"));
        capture(40, 20, ExifInterface.ORIENTATION_ROTATE_270);
        // ROTATE_270 also swaps the sides, and the capture alone resolves the call without Done.
        assertEquals("20x40", resolvedSizes());
    }

    @Test
    public void galleryPicksComeBackProcessed() throws Exception {
        takePhoto("{}");
        host.tap("ivImagePicker");
        host.pick(jpeg(folder.newFile(), 40, 20, ExifInterface.ORIENTATION_ROTATE_90).getPath(),
            jpeg(folder.newFile(), 60, 20, ExifInterface.ORIENTATION_NORMAL).getPath());
        // Done is tapped only after the import finishes.
        awaitImport();
        host.tap("tvDone");
        // processed side by side, so in either order
        assertEquals(new HashSet<>(Arrays.asList("20x40", "60x20")), new HashSet<>(Arrays.asList(resolvedSizes().split(" "))));
    }

    @Test
    public void backRejectsAsCancelled() throws Exception {
        takePhoto("{}");
        capture(40, 20, ExifInterface.ORIENTATION_NORMAL);
        host.back();
        // Back rejects even with a capture in the strip.
        assertEquals("User Cancelled Operation", last().getString("reject"));
    }

    @Test
    public void doneWithNothingTakenRejectsAsEmpty() throws Exception {
        takePhoto("{}");
        host.tap("tvDone");
        // Done with an empty strip rejects instead of resolving with an empty array.
        assertEquals("Images Data is empty", last().getString("reject"));
    }

    // The rules the jobs rest on.

    @Test
    public void refusingTheCameraThenDecliningSettingsRejectsAsCancelled() throws Exception {
        host = new Host(MainActivity.class, System.out);
        host.call("PhotoCapture", "takePhoto", "{}");
        host.answerPermissions(false);
        // button2 is Android's id for an alert dialog's negative button.
        host.tap("button2");
        assertEquals("User Cancelled Operation", last().getString("reject"));
    }

    @Test
    public void theDeviceAngleAddsToThePhotosExifAngle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before takePhoto starts the app; later events reach only the
        // listeners registered by then.
        shadowOf(sensors).addSensor(accelerometer);
        takePhoto("{}");
        // left side up (90 degrees) on a photo stored turned by 90: a half turn, the size kept
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setTimestamp(1).setValues(new float[] {-9.8f, 0, 0}).build());
        capture(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // right side up (270 degrees) on an upright photo: three quarters of a turn
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setTimestamp(2).setValues(new float[] {9.8f, 0, 0}).build());
        capture(60, 20, ExifInterface.ORIENTATION_NORMAL);
        host.tap("tvDone");
        // The results keep capture order: the first stays 40x20, the second turns to 20x60.
        assertEquals("40x20 20x60", resolvedSizes());
    }

    @Test
    public void singleModeGalleryReturnsTheFirstPickAsItIs() throws Exception {
        takePhoto("{\"mode\":1}");
        host.tap("ivImagePicker");
        File first = jpeg(folder.newFile(), 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // Two picks are given, but single mode keeps only the first.
        host.pick(first.getPath(), jpeg(folder.newFile(), 60, 20, ExifInterface.ORIENTATION_NORMAL).getPath());
        JSONArray images = last().getJSONObject("resolve").getJSONArray("base64");
        assertEquals(1, images.length());
        // The bytes equal the file on disk, so the first pick is neither rotated nor re-encoded
        // despite its 90-degree tag.
        assertArrayEquals(Files.readAllBytes(first.toPath()), jpegOf(images.getString(0)));
    }

    @Test
    public void anImageThatCannotBeReadComesBackAsItsFileUrl() throws Exception {
        takePhoto("{\"mode\":1}");
        host.tap("ivImagePicker");
        // The file is never created, so the picker hands over a path that cannot be read.
        File missing = new File(folder.getRoot(), "missing.jpg");
        host.pick(missing.getPath());
        // toString escapes each slash as backslash-slash; replacing that lets the URL compare in
        // plain form.
        assertEquals("[\"file://" + missing.getPath() + "\"]",
            last().getJSONObject("resolve").getJSONArray("base64").toString().replace("\\/", "/"));
    }
}
