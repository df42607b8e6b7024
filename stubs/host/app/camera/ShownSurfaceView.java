// Stand-in for the display's surface behind a SurfaceView (used by the camera preview): a
// Robolectric SurfaceView shadow whose surface is created when the view is attached to a window,
// as on a device, so SurfaceHolder.Callback.surfaceCreated runs (SyledexView opens the camera there).
package app.camera;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShownSurfaceView extends ShadowSurfaceView {

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
