/*
 * Drives a camera through the older android.hardware.Camera API. open opens it by numeric id,
 * reads zoom and torch support, sets display orientation, applies a preview size and frame
 * settings, then posts to the view's thread to create the frame callback, attach the surface and
 * report ready or failure. startPreview queues reusable buffers, starts the preview, applies torch
 * and zoom requested while stopped, and starts autofocus; each frame goes to the weakly held
 * frames callback and its buffer back to the camera. stopPreview stops at once or, with the torch
 * on, turns it off and stops 250 ms later; release cancels that and frees the camera.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.syledex.SyledexLog;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
class LegacyCameraController extends CameraController {
    private static final String TAG = "d";
    /**
     * Created by a delayed stopPreview and kept so startPreview and release can cancel the pending
     * stop.
     */
    private Handler handler;
    /**
     * Null before open and after release; the public methods that use it check for null first.
     */
    private Camera camera;
    /**
     * Created on the view finder's thread by the runnable posted in open, and installed by
     * startPreview.
     */
    private Camera.PreviewCallback previewCallback;

    /**
     * The id stays a string and is parsed to an int each time the camera is opened or queried.
     */
    LegacyCameraController(String id, WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraId = id;
        this.previewFramesCallbackRef = previewFramesCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * Each setting has its own try so one unsupported feature does not block the others; the outer
     * try covers reading and writing the parameters.
     */
    private void applyDesiredParameters() {
        try {
            Camera.Parameters cameraParameters = camera.getParameters();

            try {
                if (cameraParameters.isVideoStabilizationSupported()) {
                    cameraParameters.setVideoStabilization(true);
                }
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "VideoStabilization is not set: " + e.getMessage());
            }

            try {
                List<String> focusModes = cameraParameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Initial focusMode is not set: " + e.getMessage());
            }

            try {
                List<int[]> supportedFps = cameraParameters.getSupportedPreviewFpsRange();
                int selectedIndex = -1;
                int argMaxFps = -1;
                // choose the best fps range
                for (int i = 0; i < supportedFps.size(); i += 1) {
                    if ((supportedFps.get(i)[1] >= argMaxFps) && (supportedFps.get(i)[1] <= (frameRate * 1000))) {
                        selectedIndex = i;
                        argMaxFps = supportedFps.get(i)[1];
                    }
                }
                cameraParameters.setPreviewFpsRange(supportedFps.get(selectedIndex)[0], supportedFps.get(selectedIndex)[1]);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "PreviewFpsRange is not set: " + e.getMessage());
            }

            // Nothing reaches the camera until this call writes all the settings together.
            camera.setParameters(cameraParameters);
        } catch (RuntimeException e) {
            SyledexLog.d(TAG, "DesiredCameraParameters are not set: " + e.getMessage());
        }
    }

    /**
     * Stays -1 until initMaxZoom finds a ratio above 1x.
     */
    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    private void initMaxZoom() {
        try {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (params.isZoomSupported()) {
                    List<Integer> zoomRatios = camera.getParameters().getZoomRatios();
                    // Zoom ratios are in hundredths and the list is ascending, so a final 400
                    // gives a max zoom of 4.0; a last entry of 100 or less leaves maxZoom at -1,
                    // which disables setZoom.
                    int maxZoomIndex = zoomRatios.size() - 1;
                    int maxZoomLevel = zoomRatios.get(maxZoomIndex);
                    if (maxZoomLevel > 100) {
                        maxZoom = maxZoomLevel / 100f;
                    }
                }
            }
        } catch (RuntimeException e) {
            SyledexLog.d(TAG, "Max zoom is not available: " + e.getMessage());
        }
    }

    @Override
    public void setExposureCycle(boolean enabled) {
        // Only records the flag; no camera parameter is changed here.
        exposureCycleOn = enabled;
    }

    @Override
    public void setFlash(boolean flashMode) {
        // Ignored before open and when checkFlashSupport found no torch mode.
        if (camera != null && flashSupported) {
            torchOn = flashMode;
            try {
                Camera.Parameters cameraParameters = camera.getParameters();
                if (flashMode) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                // Any running autofocus is cancelled before the new parameters are written; a
                // failure here is ignored so the flash change still goes ahead.
                try {
                    camera.cancelAutoFocus();
                } catch (Exception ignore) {
                }
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Flash state can't be changed: " + e.getMessage());
            }
        }
    }

    @Override
    public void stopAutoFocus() {
        // The base call cancels the repeating timer; then any focus pass the camera is running is
        // cancelled as well.
        super.stopAutoFocus();

        try {
            // stopping manually
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void configureViewFinder() throws SyledexException {
        // Does nothing when no camera is open; with a camera, the view must already be on a
        // display, since the size choice and the aspect ratio depend on it.
        if (camera != null) {
            if (viewFinder == null || viewFinder.getDisplay() == null) {
                throw new SyledexException("Surface view is not attached yet");
            }

            try {
                Camera.Parameters cameraParameters = camera.getParameters();

                // CameraSizes picks the size from the display, the current parameters and the
                // requested resolution; the base class sizes the view before the camera is told
                // the new preview size.
                previewSize = CameraSizes.choosePreviewSize(viewFinder.getDisplay(), cameraParameters, new CameraSizes.AspectSize(resolution.getWidth(), resolution.getHeight()));
                super.configureViewFinder();

                cameraParameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
                camera.setParameters(cameraParameters);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Requested camera resolution is not set: " + e.getMessage());
            }
        }
    }

    @Override
    public void startPreview() {
        Camera.Parameters cameraParameters;
        // Removes a stop still pending from an earlier delayed stopPreview, which would otherwise
        // halt this new preview.
        if (handler != null) {
            handler.removeCallbacks(delayedStopTask);
        }
        if (camera != null) {
            try {
                cameraParameters = camera.getParameters();

                // Each buffer holds width * height * bits per pixel / 8 bytes; a 1280 x 720 NV21
                // preview at 12 bits gives 1382400 bytes. Frames are delivered only while a queued
                // buffer is free.
                for (int i = 0; i < bufferCount; i++) {
                    camera.addCallbackBuffer(new byte[cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height * ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8]);
                }

                camera.setPreviewCallbackWithBuffer(previewCallback);
                camera.startPreview();

                // Torch and zoom set while stopped through setTorch and setRequestedZoom are
                // applied now that the preview runs.
                if (torchRequested != torchOn) {
                    setFlash(torchRequested);
                }
                if (requestedZoom != zoomLevel) {
                    setZoom(requestedZoom);
                }
                this.startAutoFocus();
            } catch (RuntimeException e) {
                SyledexLog.e(TAG, "Preview is not started: " + e.getMessage());
            }
        }
    }

    void updateDisplayOrientation() {
        if (camera != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // cameraId must be a decimal number, as parseInt throws on anything else.
            Camera.getCameraInfo(Integer.parseInt(cameraId), cameraInfo);

            Display display = viewFinder.getDisplay();

            // Before the view is attached its own display is null, so the parent's display is
            // tried; with neither, the orientation is left as it was.
            if (display == null) {
                display = viewFinder.getParent() != null ? ((View) viewFinder.getParent()).getDisplay() : null;
            }

            if (display == null) {
                return;
            }

            int degrees = 0;
            int rotation = display.getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            // Sensor orientation minus display rotation, kept in 0..359: a sensor at 90 gives 90
            // at rotation 0 and 0 at rotation 90, and at rotation 270 gives (90 - 270 + 360) % 360
            // = 180.
            int result = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(result);
        }
    }

    private void checkFlashSupport() {
        if (camera != null) {
            try {
                List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                // Flash counts as supported only if torch mode is listed; a null list means no
                // flash.
                flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "FlashModes are not available: " + e.getMessage());
            }
        }

    }

    @Override
    public void open(AspectSurfaceView viewFinder) {
        // The base call resets zoom, flash and torch defaults and stores the view finder before
        // the camera is opened.
        super.open(viewFinder);
        try {
            camera = Camera.open(Integer.parseInt(cameraId));
            if (camera != null) {
                // Zoom and flash support are read first so later zoom and torch calls are
                // honoured; the preview size is set before applyDesiredParameters writes the
                // remaining settings.
                initMaxZoom();
                checkFlashSupport();
                updateDisplayOrientation();
                configureViewFinder();
                applyDesiredParameters();

                // Posting moves surface attachment and the ready callback onto the view's thread;
                // until this runs, previewCallback stays null.
                viewFinder.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            previewCallback =
                                    new Camera.PreviewCallback() {
                                        @Override
                                        public void onPreviewFrame(byte[] data, Camera camera) {
                                            if (data != null) {
                                                try {
                                                    Camera.Parameters cameraParameters = camera.getParameters();
                                                    SyledexPreviewFramesCallback previewFramesCallback = previewFramesCallbackRef.get();
                                                    if (previewFramesCallback != null) {
                                                        // Size and format are read from the current
                                                        // parameters for every frame; the last argument is
                                                        // null for this API.
                                                        previewFramesCallback.previewFrameReceived(data, cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height, cameraParameters.getPreviewFormat(), null);
                                                    }
                                                } catch (RuntimeException re) {
                                                    SyledexLog.d(TAG, "preview frame is skipped: " + re.getMessage());
                                                }
                                                // Re-queueing the array keeps the buffer pool from
                                                // running dry; the camera later overwrites it, so
                                                // the receiver must not keep it past the call.
                                                camera.addCallbackBuffer(data);
                                            }
                                        }
                                    };
                            camera.setPreviewDisplay(viewFinder.getHolder());
                            CameraCallback cameraCallback = cameraCallbackRef.get();
                            if (cameraCallback != null) {
                                cameraCallback.onCameraReady();
                            }
                        } catch (IOException | RuntimeException e) {
                            SyledexLog.e(TAG, "PreviewDisplay is not set: " + e.getMessage());
                            CameraCallback cameraCallback = cameraCallbackRef.get();
                            if (cameraCallback != null) {
                                cameraCallback.onCameraFailedToOpen("PreviewDisplay is not set: " + e.getMessage());
                            }
                            // A failed surface setup frees the camera so it is not left open.
                            release();
                        }
                    }
                });
            } else {
                SyledexLog.d(TAG, "Camera not available");
                // A null camera is reported to the callback as unavailable instead of being
                // thrown.
                CameraCallback cameraCallback = cameraCallbackRef.get();
                if (cameraCallback != null) {
                    cameraCallback.onCameraFailedToOpen("Camera not available");
                }
            }
        } catch (RuntimeException e) {
            SyledexLog.e(TAG, e.getMessage());
            // Failures to open are reported through the callback rather than thrown to the caller.
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    @Override
    public void stopPreview(boolean immediateStop) {
        if (camera != null) {
            try {
                // The frame callback is removed first so no frame is delivered while stopping.
                camera.setPreviewCallbackWithBuffer(null);
                stopAutoFocus();

                if (immediateStop) {
                    camera.stopPreview();
                } else {
                    // With the torch on it is switched off now, and delayedStopTask, posted on
                    // this thread's looper, resets zoom and stops the preview 250 ms later.
                    if (torchOn) {
                        setFlash(false);

                        handler = new Handler(Looper.myLooper());
                        handler.postDelayed(delayedStopTask, 250);
                    } else {
                        // Zoom is reset to 1x, so the next startPreview reapplies any requested
                        // zoom that differs from it.
                        if (zoomLevel != 1f) {
                            setZoom(1f);
                        }
                        camera.stopPreview();
                    }
                }
            } catch (RuntimeException e) {
                SyledexLog.e(TAG, "Preview is not stopped: " + e.getMessage());
            }
        }
    }

    public void startAutoFocus() {
        if (camera != null) {
            try {
                boolean canFallbackToInterval = true;

                // An interval of 0, set by open, means no focus method has been chosen; once it
                // holds the fallback value, later calls go straight to the timer.
                if (autoFocusInterval == 0) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    // If continuous-picture focus is already active the camera focuses by itself
                    // and no timer is needed.
                    if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equalsIgnoreCase(cameraParameters.getFocusMode())) {
                        return;
                    }

                    try {
                        List<String> focusModes = cameraParameters.getSupportedFocusModes();

                        // we can use auto-focus infinitely if mode is continuous-picture
                        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.setParameters(cameraParameters);
                            canFallbackToInterval = false;
                        } else {
                            SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                        }
                    } catch (RuntimeException e) {
                        SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
                    }
                    // Only when continuous mode could not be set does focusing fall back to the
                    // 2500 ms timer.
                    if (canFallbackToInterval) {
                        autoFocusInterval = focusFallbackInterval;
                    } else {
                        return;
                    }
                }

                // An existing timer is kept, so repeated calls do not stack more tasks.
                if (autoFocusTimer == null) {
                    autoFocusTimer = new Timer();
                    // First pass after 700 ms, then every max(interval, 1500) ms, so the fallback
                    // runs every 2500 ms. The task runs on the timer's own thread and cancels the
                    // timer once the camera has been released.
                    autoFocusTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    if (camera != null) {
                                                        try {
                                                            // A null callback starts a focus pass without
                                                            // waiting for its result; errors are swallowed
                                                            // because an exception escaping run would end the
                                                            // Timer thread.
                                                            camera.autoFocus(null);
                                                        } catch (Exception ignored) {
                                                        }
                                                    } else {
                                                        stopAutoFocus();
                                                    }
                                                }
                                            }
                            , 700, Math.max(autoFocusInterval, minFocusInterval));
                }
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Focusing is not started: " + e.getMessage());
            }
        }
    }

    /**
     * Runs 250 ms after a non-immediate stop with the torch on; it resets zoom and stops the
     * preview, and skips both if the camera was released meanwhile.
     */
    private Runnable delayedStopTask =
            new Runnable() {
                @Override
                public void run() {
                    if (zoomLevel != 1f) {
                        setZoom(1f);
                    }
                    if (camera != null) {
                        camera.stopPreview();
                    }
                }
            };

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    @Override
    public void release() {
        // A pending delayed stop is cancelled so it cannot run after release.
        if (handler != null) {
            handler.removeCallbacks(delayedStopTask);
        }
        if (camera != null) {
            // Stops at once, then frees the camera; clearing camera and viewFinder makes later
            // calls that use the camera do nothing.
            stopPreview(true);
            camera.release();
        }
        camera = null;
        viewFinder = null;
    }

    @Override
    public void setAutoExposureLock(boolean exposureLock) {
        // Only records the flag; no camera parameter is changed here.
        exposureLocked = exposureLock;
    }

    @Override
    public void setZoom(float zoomValue) {
        if (camera != null) {
            // Zoom works only after initMaxZoom found a ratio above 1x; the value is clamped to 1
            // .. maxZoom and stored before the index lookup.
            if (maxZoom >= 1f) {
                if (zoomValue > maxZoom) {
                    zoomValue = maxZoom;
                } else if (zoomValue < 1f) {
                    zoomValue = 1f;
                }
                zoomLevel = zoomValue;

                try {
                    Camera.Parameters cameraParameters = camera.getParameters();
                    List<Integer> zoomRatios = cameraParameters.getZoomRatios();

                    // Ratios are in hundredths, so 1.5 becomes 150; any further fraction is
                    // truncated.
                    int requestedRatio = (int) (zoomValue * 100);
                    int zoomStepIdx = zoomRatios.indexOf(requestedRatio);

                    // With no exact entry the nearest neighbour wins, ties going to the lower one.
                    // With ratios 100, 120, 150, 200, a request of 140 is 20 from 120 and 10 from
                    // 150, so index 2 is chosen, while 130 picks index 1. If no pair brackets the
                    // request, index 0 stays.
                    if (zoomStepIdx == -1) {
                        zoomStepIdx = 0;

                        for (int i = 1; i < zoomRatios.size(); i++) {
                            if (zoomRatios.get(i - 1) <= requestedRatio && requestedRatio <= zoomRatios.get(i)) { // Found range
                                int distanceBelow = requestedRatio - zoomRatios.get(i - 1);
                                int distanceAbove = zoomRatios.get(i) - requestedRatio;

                                if (distanceBelow <= distanceAbove) {
                                    zoomStepIdx = i - 1;
                                } else {
                                    zoomStepIdx = i;
                                }
                                break;
                            }
                        }
                    }

                    // The camera takes an index into the ratio list, not the ratio itself.
                    cameraParameters.setZoom(zoomStepIdx);

                    try {
                        // As in setFlash, autofocus is cancelled first and a failure to cancel is
                        // ignored.
                        camera.cancelAutoFocus();
                    } catch (Exception ignore) {
                    }
                    camera.setParameters(cameraParameters);
                } catch (RuntimeException e) {
                    SyledexLog.d(TAG, "Zoom can't be changed: " + e.getMessage());
                }
            }
        }
    }
}
