/*
 * Checks EXIF orientation handling under Robolectric. The first test round-trips the four rotation
 * constants through Rotation's degree conversions and shows that an undefined or flipped
 * orientation reads as 0 degrees. The second feeds device turns into one OrientationManager and
 * records the back and front camera EXIF values after each turn.
 */
package com.ralderix.photocapture.camera;

import static org.junit.Assert.assertEquals;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** EXIF orientation: from degrees and back, and from the way the device is held. */
@RunWith(RobolectricTestRunner.class)
public class ExifRotationTest {

    @Test
    public void orientationsAndDegreesConvertBothWays() {
        int[][] pairs = {{ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_ROTATE_90, 90},
            {ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_270, 270}};
        for (int[] pair : pairs) {
            assertEquals(pair[1], Rotation.exifOrientationToDegrees(pair[0]));
            assertEquals(pair[0], Rotation.degreesToExifOrientation(pair[1]));
        }
        // Orientations outside the four plain rotations, including a mirrored one, fall back to 0
        // degrees rather than failing.
        assertEquals(0, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_UNDEFINED));
        assertEquals(0, Rotation.exifOrientationToDegrees(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
    }

    @Test
    public void theDeviceTurnGivesTheExifOrientationMirroredForTheFrontCamera() {
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication(), 0, null);
        List<String> seen = new ArrayList<>();
        for (int degrees : new int[] {0, 90, 180, 270, 350, OrientationManager.ORIENTATION_UNKNOWN}) {
            manager.onOrientationChanged(degrees);
            seen.add(manager.getExifOrientation(false) + "/" + manager.getExifOrientation(true));
        }
        // Each entry is back/front. At 90 degrees the back camera gets 6 (rotate 90) and the front
        // gets 8 (rotate 270), its mirror image. A turn of 350 reads like 0, and
        // ORIENTATION_UNKNOWN also gives 1, normal.
        assertEquals("[1/1, 6/8, 3/3, 8/6, 1/1, 1/1]", seen.toString());
    }
}
