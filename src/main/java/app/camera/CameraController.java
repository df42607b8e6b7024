/*
 * Holds camera state shared by concrete controllers: capability values read at open time,
 * requested versus applied torch and zoom, the chosen preview size and resolution, the autofocus
 * timer, and weak references to the frame and camera callbacks so the controller does not keep
 * them alive. Subclasses implement the camera operations; setTorch and setRequestedZoom only
 * record requests, which a subclass applies when its preview starts. open must run before the
 * other calls, since it resets defaults and stores the view finder that configureViewFinder uses.
 */
package app.camera;

import android.util.Size;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

public abstract class CameraController {
    private static final String TAG = "b";
    /**
     * Upper bound in frames per second; fps ranges are compared in thousandths, so 30 becomes
     * 30000.
     */
    final int frameRate = 30;
    /**
     * Shortest period in milliseconds allowed for the repeating autofocus timer.
     */
    final int minFocusInterval = 1500;
    /**
     * Autofocus period in milliseconds used when continuous focus cannot be enabled.
     */
    final int focusFallbackInterval = 2500;
    /**
     * Number of preview buffers queued to the camera before a preview starts.
     */
    final int bufferCount = 4;
    AspectSurfaceView viewFinder;
    String cameraId;
    int autoFocusInterval;
    boolean exposureCycleOn = false;
    float zoomLevel;
    float requestedZoom;
    float maxZoom;
    boolean flashSupported;
    boolean torchRequested;
    boolean torchOn;
    WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    WeakReference<CameraCallback> cameraCallbackRef;
    Size previewSize;
    SyledexResolution resolution = SyledexResolution.NORMAL;

    Timer autoFocusTimer;
    boolean exposureLocked = false;
    float exposureStep = Float.NaN;

    public abstract float getMaxZoom();

    public abstract boolean isFlashSupported();

    public abstract void startPreview();

    public abstract void stopPreview(boolean immediateStop);

    public abstract void setZoom(float zoomLevel);

    public abstract void setAutoExposureLock(boolean exposureLock);

    public abstract void setExposureCycle(boolean enabled);

    public abstract void setFlash(boolean flashMode);

    public abstract void release();

    public void open(AspectSurfaceView viewFinder) {
        // setup defaults
        autoFocusInterval = 0;
        // -1 marks zoom as unknown until a subclass reads a real value; the legacy setZoom ignores
        // requests while it stays below 1.
        maxZoom = -1;
        flashSupported = false;
        zoomLevel = 1f;
        torchOn = false;

        this.viewFinder = viewFinder;
    }

    public void setRequestedZoom(float value) {
        requestedZoom = value;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public SyledexResolution getResolution() {
        return resolution;
    }

    public void setTorch(boolean torchMode) {
        torchRequested = torchMode;
    }

    public void refreshOrientation() {
        // Only the legacy controller recomputes a display orientation; for any other controller
        // this does nothing.
        if (this instanceof LegacyCameraController) {
            ((LegacyCameraController) this).updateDisplayOrientation();
        }
    }

    /**
     * previewSize must already be set, as the subclass does before calling this; the view then
     * takes the preview's aspect ratio.
     */
    void configureViewFinder() throws SyledexException {
        SyledexLog.i(TAG, "View finder size: " + viewFinder.getWidth() + " x " + viewFinder.getHeight());
        SyledexLog.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());
        viewFinder.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    void stopAutoFocus() {
        if (autoFocusTimer != null) {
            // clear all other tasks
            autoFocusTimer.cancel();
            // cancel stops the timer after any running task, purge drops the cancelled tasks, and
            // the field is cleared so a later start creates a new timer.
            autoFocusTimer.purge();
        }
        autoFocusTimer = null;
    }

    public void applyResolution(SyledexResolution syledexResolution, boolean restartPreview) {
        this.resolution = syledexResolution;

        // Without a restart only the resolution is stored; it takes effect at the next
        // configureViewFinder.
        if (restartPreview) {
            configureViewFinder();

            // Make sure this is only done for legacy devices
            if (this instanceof LegacyCameraController) {
                // Legacy controllers report ready again after the preview size changes; nothing is
                // sent if the callback has been garbage collected.
                CameraCallback cameraCallback = cameraCallbackRef.get();
                if (cameraCallback != null) {
                    cameraCallback.onCameraReady();
                }
            }
        }
    }
}
