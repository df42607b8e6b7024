package app.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.syledex.enums.SyledexResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSizesTest {

    private static Size choose(SyledexResolution resolution, String sizes) {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("preview-size-values", sizes);
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return CameraSizes.choosePreviewSize(display, parameters, new CameraSizes.AspectSize(resolution.b(), resolution.a()));
    }

    @Test
    public void previewSizeFollowsTheResolutionThenTheDisplayShape() {
        String sizes = "640x480,1280x720,1280x960,1920x1080";
        assertEquals(new Size(1280, 720), choose(SyledexResolution.NORMAL, sizes));
        assertEquals(new Size(1920, 1080), choose(SyledexResolution.HIGH, sizes));
        // 1200x768 has 1280x720's area and is nearer the display's shape (320x470)
        assertEquals(new Size(1200, 768), choose(SyledexResolution.NORMAL, "1280x720,1200x768"));
        // no size near the area: the nearest by width and height
        assertEquals(new Size(1280, 720), choose(SyledexResolution.HIGH, "640x480,1280x720"));
    }
}
