/*
 * Runs a Camera2 preview for one camera id. open reads the camera's characteristics, sizes the
 * view finder and posts openCamera, which opens the device on a background HandlerThread. The open
 * device gets a capture session that outputs both to the view finder surface and to a YUV
 * ImageReader, whose frames go to a weakly held frames callback while the preview is started. One
 * CaptureRequest.Builder holds every current setting (flash, zoom crop, focus, exposure, metering,
 * stabilisation, frame rate), and each setter edits it and resubmits it. Failures at any stage
 * call release and report through the weakly held camera callback.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syledex.SyledexLog;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends CameraController, whose fields (viewFinder, previewSize, resolution, zoom, torch, focus
 * and exposure settings, the weak callback references) this class reads and writes directly.
 */
class CameraPreview extends CameraController {
    private static final String TAG = "e";

    /**
     * Kept for the whole lifetime of the object, while the device, session and reader are
     * recreated on each open or resize.
     */
    private final CameraManager cameraManager;

    /**
     * YUV_420_888 is readable from the CPU; the same format is passed both to the size chooser in
     * configureViewFinder and to the ImageReader.
     */
    private final int imageFormat = ImageFormat.YUV_420_888;

    /**
     * True only between a successful startPreview and stopPreview. It gates frame delivery,
     * chooses between a repeating request and a single capture for flash and zoom, and keeps the
     * autofocus timer running.
     */
    private boolean previewStarted;

    /**
     * Set from the advertised AF modes in readAfModes and only ever set to true there;
     * updateFocusMode uses them to choose between continuous and triggered focus.
     */
    private boolean afContinuousSupported = false;
    private boolean afAutoSupported = false;
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;

    /**
     * Bound to the Looper of the thread that constructs this object; used only by the exposure
     * cycle, whose posts release removes.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Device state callbacks, session callbacks, reader callbacks and capture results all run on
     * this thread's handler.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;

    private ImageReader imageReader;
    /**
     * Created in onConfigured and cleared by configureViewFinder and release; the setters below
     * check it for null before use.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession captureSession;

    private int frameCounter = 0;

    /**
     * Only stores its arguments; nothing is opened until open is called. The callbacks are weak
     * references, so each use calls get and skips a null result.
     */
    CameraPreview(CameraManager cameraManager, String cameraId, WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.previewFramesCallbackRef = previewFramesCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * Must run after open has read characteristics and configureViewFinder has set previewSize,
     * because onOpened goes straight to createCaptureSession.
     */
    private void openCamera() {
        // The thread must exist first because its handler is passed as the thread for the device
        // state callbacks.
        startBackgroundThread();

        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice desc) {
                    // From here control continues on the camera thread: the session is built as
                    // soon as the device is open.
                    cameraDevice = desc;
                    createCaptureSession();
                }

                @Override
                public void onError(CameraDevice desc, int errorCode) {
                    String err;
                    // Stored so that release closes this device too.
                    cameraDevice = desc;
                    release();
                    // Maps the error code to text for the log and for the callback; any code not
                    // listed becomes Unknown.
                    switch (errorCode) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                            err = "Camera in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                            err = "Maximum cameras in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                            err = "Device policy";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            err = "Fatal (device)";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                            err = "Fatal (service)";
                            break;
                        default:
                            err = "Unknown";
                            break;
                    }

                    SyledexLog.e(TAG, "Camera error: " + err);
                    // The callback may already have been collected; a null result just skips the
                    // report.
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen("Camera error: " + err);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice desc) {
                    cameraDevice = desc;
                    release();
                    String err = "Camera has been disconnected";
                    SyledexLog.e(TAG, err);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(err);
                    }
                }
            }, cameraHandler);

        } catch (SecurityException | CameraAccessException | IllegalArgumentException ex) {
            // Covers a missing camera permission, an unknown id and an unreachable camera; release
            // also stops the thread started above.
            release();
            SyledexLog.e(TAG, ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(ex.getMessage());
            }
        }
    }

    /**
     * Needs cameraDevice, previewSize and viewFinder to be set. Called from onOpened, and again
     * from configureViewFinder after the preview size changes.
     */
    private void createCaptureSession() {
        try {
            // Create an ImageReader which will provide frames accessible to CPU
            imageReader = ImageReader.newInstance(previewSize.getWidth(),
                    previewSize.getHeight(), imageFormat, 4);
            // Register for callback every time an image is available from the ImageReader
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Frames handed to the callback are not closed here, so the receiver owns each
                    // one and must close it; the reader was created to allow at most four open
                    // images at once.
                    if (reader != null) {
                        Image readerImage = null;
                        try {
                            // Acquire the latest image frame if possible
                            readerImage = reader.acquireLatestImage();
                            if (readerImage != null) {

                                // Frames that arrive before startPreview or after stopPreview are
                                // closed at once so they don't hold reader slots.
                                if (previewStarted) {
                                    SyledexPreviewFramesCallback previewFramesCallback = previewFramesCallbackRef.get();
                                    if (previewFramesCallback != null) {
                                        // The first argument is passed as null; the Image itself
                                        // carries the pixel planes along with the width, height
                                        // and format passed beside it.
                                        previewFramesCallback.previewFrameReceived(null,
                                                readerImage.getWidth(),
                                                readerImage.getHeight(),
                                                readerImage.getFormat(),
                                                readerImage);
                                    } else {
                                        // No receiver is left to close it, so it is closed here.
                                        readerImage.close();
                                    }
                                } else {
                                    // closing readerImage because the preview is not active
                                    readerImage.close();
                                }
                            }
                        } catch (IllegalStateException ex) {
                            // The image frame is skipped when we obtain the readerImage when 2 or more images are already opened at the same time
                            if (readerImage != null) {
                                readerImage.close();
                            }
                            SyledexLog.d(TAG, "preview image is skipped: " + ex.getMessage());
                        }
                    }
                }
            }, cameraHandler);

            // Creates list of Surfaces where the camera will output frames
            List<Surface> targets = Arrays.asList(viewFinder.getHolder().getSurface(), imageReader.getSurface());

            // The session outputs to both the view finder surface and the reader surface; both
            // must also be added as targets of the request for frames to reach them.
            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession sess) {
                    try {
                        // Create a capture builder
                        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                        // Add the preview view and reader surface as targets of the builder
                        requestBuilder.addTarget(viewFinder.getHolder().getSurface());
                        requestBuilder.addTarget(imageReader.getSurface());

                        // Stored before applyCaptureSettings and the exposure calls, because
                        // setExposureCompensation only submits when captureSession is non-null.
                        captureSession = sess;

                        applyCaptureSettings();  // after requestBuilder has been created its settings can be applied

                        // A NaN exposureStep means no exposure step was stored, so nothing is
                        // reapplied.
                        if (exposureLocked && !Float.isNaN(exposureStep)) {
                            setExposureCompensation(exposureStep);
                        }
                        // Started each time a session is configured while exposureCycleOn is set;
                        // it runs on uiHandler until release removes its posts.
                        if (exposureCycleOn) {
                            startExposureCycle();
                        }

                        // onCameraReady is called before the repeating request is submitted;
                        // frames reach the frames callback only after startPreview sets
                        // previewStarted.
                        CameraCallback cameraCallback = cameraCallbackRef.get();
                        if (cameraCallback != null) {
                            cameraCallback.onCameraReady();
                        }
                        // Frames start flowing here while previewStarted is still false, so the
                        // reader listener closes them until startPreview runs.
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);

                    } catch (IllegalArgumentException | CameraAccessException | IllegalStateException ex) {
                        release();
                        SyledexLog.e(TAG, "CaptureSession is not created: " + ex.getMessage());
                        CameraCallback cameraCallback = cameraCallbackRef.get();
                        if (cameraCallback != null) {
                            cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + ex.getMessage());
                        }
                    }
                    // Runs even when the try failed; in that case release has cleared cameraDevice
                    // and applyMeteringRegion returns at once.
                    if (exposureLocked) {
                        applyMeteringRegion();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession sess) {
                    // Stored so that release closes it.
                    captureSession = sess;
                    release();
                    String err = "CaptureSession configuration failed";
                    SyledexLog.e(TAG, err);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen(err);
                    }
                }
            }, cameraHandler);
        } catch (IllegalArgumentException | CameraAccessException | IllegalStateException ex) {
            release();
            SyledexLog.e(TAG, "CaptureSession is not created: " + ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + ex.getMessage());
            }
        }
    }

    /**
     * Scans the advertised AF modes once, from open. Only the two modes updateFocusMode uses are
     * recorded; an absent list leaves both flags unchanged.
     */
    private void readAfModes() {
        try {
            if (characteristics != null) {
                int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (afModes != null) {
                    for (int i : afModes) {
                        if (i == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            afContinuousSupported = true;
                        } else if (i == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                            afAutoSupported = true;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "AFModes are not available: " + ex.getMessage());
        }
    }

    /**
     * The characteristic is a Boolean; flashSupported gates setFlash and is what isFlashSupported
     * returns.
     */
    private void readFlashInfo() {
        try {
            if (characteristics != null) {
                this.flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "FlashInfo is not available: " + ex.getMessage());
        }
    }

    /**
     * maxZoom is the upper clamp in setZoom, and setZoom does nothing while it is below 1.
     */
    private void readMaxZoom() {
        try {
            if (characteristics != null) {
                this.maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            }
        } catch (IllegalArgumentException ex) {

            SyledexLog.d(TAG, "Max zoom is not available: " + ex.getMessage());
        }
    }

    /**
     * Each part is created only if missing, so a repeated call reuses a running thread and
     * handler.
     */
    private void startBackgroundThread() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();
        }
        if (cameraHandler == null) {
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * quitSafely lets messages already queued run before the looper stops; clearing both fields
     * lets startBackgroundThread build a fresh thread on the next open.
     */
    private void stopBackgroundThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
        }
        cameraHandler = null;
        cameraThread = null;
    }

    /**
     * Only records the flag; onConfigured reads it when a session is configured, and release
     * removes a running cycle's posts.
     */
    @Override
    public void setExposureCycle(boolean enabled) {
        exposureCycleOn = enabled;
    }

    /**
     * Synchronized with setZoom, applyExposureCompensation and the autofocus timer task, which
     * edit the same builder. While the preview runs, the new flash mode replaces the repeating
     * request; otherwise it is sent as a single capture.
     */
    @Override
    public synchronized void setFlash(boolean on) {
        if (requestBuilder != null && flashSupported) {
            try {
                // torchOn changes only here, and only when the builder exists and flash is
                // supported; startPreview compares it with torchRequested to apply a request made
                // earlier.
                torchOn = on;
                requestBuilder.set(CaptureRequest.FLASH_MODE, on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                if (previewStarted) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.d(TAG, "Flash state can't be changed: " + ex.getMessage());
            }
        }
    }

    /**
     * Bounds of the AE compensation range in steps, read in open; both stay 0 when the camera
     * reports no range.
     */
    private float exposureMin = 0;
    private float exposureMax = 0;

    /**
     * Records step first so onConfigured can reapply it after a session is rebuilt. The value is
     * clamped to the range and then truncated to int: with a range of -12 to 12, 2.7 becomes 2,
     * -3.9 becomes -3 and 20 becomes 12.
     */
    public void setExposureCompensation(float step) {
        exposureStep = step;
        if (cameraDevice != null) {
            // Proceeds only when both bounds are non-zero, as read from the range in open.
            if (exposureMin != 0.0f && exposureMax != 0.0f) {
                try {
                    if (step > exposureMax) {
                        step = exposureMax;
                    }
                    if (step < exposureMin) {
                        step = exposureMin;
                    }

                    // Make sure the requestBuilder and captureSession are initialized
                    if (requestBuilder != null && captureSession != null) {
                        try {
                            // Set the exposure compensation in the request
                            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) step);

                            // Apply the updated request settings to the capture session
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("exposure compensation", ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Requires an attached view (getDisplay non-null) and the characteristics read by open.
     */
    @Override
    public void configureViewFinder() throws SyledexException {
        if (viewFinder == null || viewFinder.getDisplay() == null) {
            throw new SyledexException("Surface view is not attached yet");
        }

        // Finds appropriate preview size for the view finder
        previewSize = CameraSizes.chooseOutputSize(viewFinder.getDisplay(), characteristics, SurfaceHolder.class, imageFormat, new CameraSizes.AspectSize(resolution.getWidth(), resolution.getHeight()));

        // Fixes the surface buffer size to previewSize, the same size the ImageReader and session
        // are built with.
        viewFinder.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());

        super.configureViewFinder();

        // On the first call from open no session exists yet, and the session is built later in
        // onOpened. On later calls the reader, builder and session are dropped and rebuilt at the
        // new size on the same open device.
        if (captureSession != null) {
            if (imageReader != null) {
                imageReader.close();
            }
            imageReader = null;
            requestBuilder = null;
            captureSession.close();
            captureSession = null;
            createCaptureSession();
        }
    }

    /**
     * Applies a flash or zoom request that couldn't be applied while no builder existed, then lets
     * frames reach the callback by setting previewStarted. Without a configured session only those
     * two setters run, and they do nothing.
     */
    @Override
    public void startPreview() {
        if (torchRequested != torchOn) {
            setFlash(torchRequested);
        }
        if (requestedZoom != zoomLevel) {
            setZoom(requestedZoom);
        }
        if (captureSession != null) {
            try {
                // Start a repeating capture request using the builder
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                // Set only after the request is accepted, so a failure leaves the reader dropping
                // frames.
                previewStarted = true;
                // updateFocusMode checks previewStarted, so it must run after the flag is set.
                updateFocusMode();
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.e(TAG, "Preview is not started: " + ex.getMessage());
            }
        }
    }

    /**
     * An autoFocusInterval of 0 asks for continuous focus. When that mode is unsupported or can't
     * be set, the interval becomes focusFallbackInterval and control falls through to triggered
     * AUTO focus, which a Timer repeats. For example, with no continuous mode the mode becomes
     * AUTO and a timer fires at once and then every max(focusFallbackInterval, minFocusInterval)
     * ms.
     */
    public void updateFocusMode() {
        if (requestBuilder != null && captureSession != null && previewStarted) {

            if (autoFocusInterval == 0) {
                // Already continuous: nothing to change and no timer is needed.
                if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    return;
                }
                try {
                    if (afContinuousSupported) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        return;
                    } else {
                        SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                        // From now on the interval is non-zero, so later calls skip the continuous
                        // branch entirely.
                        autoFocusInterval = focusFallbackInterval;
                    }
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                    autoFocusInterval = focusFallbackInterval;
                    SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + ex.getMessage());
                }
            }

            if (afAutoSupported) {
                if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CameraMetadata.CONTROL_AF_MODE_AUTO) {
                    try {

                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                        SyledexLog.d(TAG, "FOCUS_MODE_AUTO is not set: " + ex.getMessage());
                    }
                }
            }

            // Reached with AUTO either just set or set on an earlier call; a timer is created only
            // while none exists, so repeated calls don't stack timers.
            if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CameraMetadata.CONTROL_AF_MODE_AUTO) {
                if (autoFocusTimer == null) {
                    // The Timer runs its task on its own thread, not on cameraThread; only the
                    // name is reused. cameraThread is non-null here because the preview has
                    // started.
                    autoFocusTimer = new Timer(cameraThread.getName());
                    // Fires immediately, then every max(autoFocusInterval, minFocusInterval) ms,
                    // so the period never goes below minFocusInterval.
                    autoFocusTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The builder is shared with the UI thread (zoom, flash, exposure)
                            // and the camera thread (the capture callback), so each of them
                            // holds this controller's lock while using it.
                            synchronized (CameraPreview.this) {
                                // Rechecked on each tick because the preview may have stopped or
                                // the focus mode changed since scheduling; in that case the timer
                                // is stopped through stopAutoFocus.
                                boolean on = (requestBuilder != null && captureSession != null && previewStarted) && requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CameraMetadata.CONTROL_AF_MODE_AUTO;
                                if (on) {

                                    try {
                                        // START begins one focus scan; the completion callback
                                        // resets the trigger to IDLE so later requests built from
                                        // the shared builder, repeating ones included, don't carry
                                        // START again.
                                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                                        captureSession.capture(requestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                                            @Override
                                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                                super.onCaptureCompleted(session, request, result);
                                                try {
                                                    synchronized (CameraPreview.this) {
                                                        // The trigger is reset only when the result reports
                                                        // ACTIVE_SCAN; otherwise START stays in the builder
                                                        // until a later result or tick.
                                                        if (result.get(CaptureResult.CONTROL_AF_STATE) == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                                                            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

                                                            captureSession.capture(requestBuilder.build(), null, cameraHandler);
                                                        }
                                                    }
                                                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                                                    SyledexLog.d(TAG, "CONTROL_AF_TRIGGER_IDLE is not set: " + ex.getMessage());
                                                }
                                            }
                                        }, cameraHandler);
                                    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                                        SyledexLog.d(TAG, "Focusing is not started: " + ex.getMessage());
                                    }
                                } else {
                                    stopAutoFocus();
                                }
                            }
                        }
                    }, 0, Math.max(autoFocusInterval, minFocusInterval));
                }
            }
        }
    }

    /**
     * Order matters: characteristics first, because the read methods, the exposure range and
     * configureViewFinder all use them; then the view is sized; the camera is opened only after
     * that.
     */
    @Override
    public void open(AspectSurfaceView viewFinder) {
        super.open(viewFinder);

        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);

            readMaxZoom();
            readFlashInfo();
            readAfModes();
            // The bounds are stored as floats for setExposureCompensation; if the characteristic
            // is absent both stay 0 and that method does nothing.
            Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (exposureRange != null) {
                exposureMin = exposureRange.getLower();
                exposureMax = exposureRange.getUpper();
            }

            configureViewFinder();

            // Deferred through the view's message queue, so openCamera runs later on the view's UI
            // thread.
            viewFinder.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
        } catch (CameraAccessException | IllegalArgumentException | SyledexException ex) {
            // A view that isn't attached yet (the SyledexException from configureViewFinder) also
            // ends here, releasing and reporting the message.
            release();
            SyledexLog.e(TAG, ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(ex.getMessage());
            }
        }
    }

    /**
     * isClosing is true from release, which skips resetting flash and zoom because the session is
     * about to close. A plain stop turns the torch off and returns zoom to 1 as single captures,
     * since previewStarted is already false.
     */
    @Override
    public void stopPreview(boolean isClosing) {
        if (captureSession != null) {
            try {
                // Cleared before stopRepeating so the reader starts closing frames and the
                // autofocus timer sees the stop even if stopRepeating throws.
                previewStarted = false;
                stopAutoFocus();
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException ex) {
                SyledexLog.e(TAG, "Preview is not stopped: " + ex.getMessage());
            }
            if (!isClosing) {
                if (torchOn) {
                    setFlash(false);
                }
                if (zoomLevel != 1f) {
                    setZoom(1f);
                }
            }
        }
    }

    // This method will apply exposure compensation in a loop with a 500 ms interval
    private void startExposureCycle() {
        // Twelve offsets applied one per tick, so one full pass takes 6 s. Each goes through
        // applyExposureCompensation, which skips a value outside the camera's range instead of
        // clamping it.
        final double[] exposureCompValues = {
                0.0, 0.0, 0.0, -1.0, -2.0, -1.0, 0.0, 0.0, 0.0, 2.0, 4.0, 2.0
        };
        // A one-element array lets the anonymous Runnable advance the index; the modulo below
        // wraps index 11 back to 0.
        final int[] currentStep = {0};

        // The first value is applied 500 ms after the session is configured; the Runnable reposts
        // itself, so it keeps running until release calls removeCallbacksAndMessages.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Apply exposure compensation with the current value
                applyExposureCompensation((float) exposureCompValues[currentStep[0]]);

                // Move to the next value in the sequence (loop back to start)
                currentStep[0] = (currentStep[0] + 1) % exposureCompValues.length;

                // Repeat every 500 ms
                uiHandler.postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * Sets a single AE metering square sized from the sensor's active array and submits it as the
     * repeating request. Nothing happens without an open device, when the camera allows no AE
     * regions, or when the builder or session is missing.
     */
    public void applyMeteringRegion() {
        if (cameraDevice == null) {
            return;
        }

        CameraCharacteristics characteristics = null;
        try {
            // Characteristics are fetched again here rather than taken from the field.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        int maxRegionsAE = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

        if (maxRegionsAE >= 1) {
            Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int regionSizeX = (int) ((activeArraySize.height()) * 0.5f);
            int regionSizeY = (int) ((activeArraySize.width()) * 0.5f);
            int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // At 90 or 270 degrees the half-width goes to X and the half-height to Y; at 0 or 180
            // the halves stay as set above, height in X and width in Y.
            if (orientation != 0 && orientation != 180) {
                regionSizeX = (int) ((activeArraySize.width()) * 0.5f);
                regionSizeY = (int) ((activeArraySize.height()) * 0.5f);
            }

            // For a 4000×3000 array at orientation 90: regionSizeX = 2000, regionSizeY = 1500,
            // meteringRegionSize = 1500 × 0.05 = 75, so x = 1925, y = 1425 and the square is
            // 150×150 around (2000, 1500).
            int meteringRegionSize = (int) (Math.min(regionSizeX, regionSizeY) * 0.05f);

            int x = Math.max(regionSizeX - meteringRegionSize, 0);
            int y = Math.max(regionSizeY - meteringRegionSize, 0);

            // The last argument is the metering weight; 999 is just below MeteringRectangle's
            // maximum of 1000.
            MeteringRectangle meteringRectangle = new MeteringRectangle(
                    x,
                    y,
                    meteringRegionSize * 2,
                    meteringRegionSize * 2,
                    999
            );

            if (requestBuilder != null && captureSession != null) {
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRectangle});
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } catch (Exception ex) {
                    Log.e("exposure compensation", ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Writes the fixed settings into a new builder: distortion correction, stabilisation, target
     * frame rate and auto exposure. Each block has its own try, so a missing characteristic skips
     * only its own setting.
     */
    private void applyCaptureSettings() {
        if (requestBuilder == null || characteristics == null) {
            return;
        }
        // DISTORTION_CORRECTION_AVAILABLE_MODES exists from API 28 (P), so older devices skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                int[] allowedDistortionModes = characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
                if (allowedDistortionModes != null) {
                    // Prefer high quality correction, fall back to fast correction
                    boolean distortionCorrectionSet = false;
                    for (int mode : allowedDistortionModes) {
                        if (mode == CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                            requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, mode);
                            distortionCorrectionSet = true;
                            break;
                        }
                    }
                    if (!distortionCorrectionSet) {
                        for (int mode : allowedDistortionModes) {
                            if (mode == CameraMetadata.DISTORTION_CORRECTION_MODE_FAST) {
                                requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, mode);
                                break;
                            }
                        }
                    }
                }
                SyledexLog.d(TAG, "DistortionCorrection is not set");
            } catch (IllegalArgumentException ex) {
                SyledexLog.d(TAG, "DistortionCorrection is not set: " + ex.getMessage());
            }
        }

        try {
            // Optical and video stabilisation are kept exclusive: when OIS ON is offered it is
            // chosen with video stabilisation OFF, and only otherwise is video stabilisation
            // tried, with OIS OFF.
            boolean opticalStabilisationSet = false;
            boolean videoStabilisationSet = false;
            int[] allowedOptical = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (allowedOptical != null) {
                for (int mode : allowedOptical) {
                    if (mode == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                        requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, mode);
                        requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                        opticalStabilisationSet = true;
                        break;
                    }
                }
            }
            if (!opticalStabilisationSet) {
                int[] allowedStabilization = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                if (allowedStabilization != null) {
                    for (int mode : allowedStabilization) {
                        if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                            requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode);
                            requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                            videoStabilisationSet = true;
                            break;
                        }
                    }
                }
            }

            if (!opticalStabilisationSet && !videoStabilisationSet) {
                SyledexLog.d(TAG, "Video stabilization is not set");
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "Video stabilization is not set" + ex.getMessage());
        }

        try {
            StreamConfigurationMap configurationMap = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The minimum frame duration is in nanoseconds, so frameDuration holds seconds per frame.
            // For example, 40,000,000 ns gives 0.04 s and 25 fps. 16,666,667 ns gives 59 fps,
            // which is capped to 30. A zero duration falls back to 30, and a null map is caught as
            // NullPointerException.
            long minFrameDuration = configurationMap.getOutputMinFrameDuration(SurfaceHolder.class, previewSize);
            double frameDuration = minFrameDuration / 1_000_000_000.0;

            int fpsValue = frameDuration > 0 ? (int) (1.0 / frameDuration) : 30;

            // frameRate caps the derived rate, and both ends of the range are the same value,
            // asking for a fixed rate; with frameRate 30 and 25 fps derived, the range is [25,
            // 25].
            int fpsLimit = frameRate;
            int fpsFinal = Math.min(fpsValue, fpsLimit);
            Range<Integer> currentFPSRange = new Range<>(fpsFinal, fpsFinal);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, currentFPSRange);
            SyledexLog.i(TAG, "FPS range: " + fpsFinal);
        } catch (IllegalArgumentException | NullPointerException ex) {
            SyledexLog.d(TAG, "FpsRange is not set: " + ex.getMessage());
        }

        // CONTROL_MODE AUTO lets the separate AE, AF and AWB modes set in the builder take effect.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            boolean modeEnabled = false;
            int[] allowedAEModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

            if (allowedAEModes != null) {
                for (int mode : allowedAEModes) {
                    // AE ON is needed for the exposure compensation and AE regions set elsewhere
                    // to have any effect.
                    if (mode == CameraMetadata.CONTROL_AE_MODE_ON) {
                        modeEnabled = true;
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, mode);
                        break;
                    }
                }
            }

            if (!modeEnabled) {
                SyledexLog.d(TAG, "AE mode is not set");
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "AE mode is not set: " + ex.getMessage());
        }
    }

    /**
     * Unlike setExposureCompensation, it reads the range on every call, rejects an out-of-range
     * value with a log instead of clamping, and doesn't store the value in exposureStep. With a
     * range of -2 to 2, the cycle's 4.0 is skipped while 2.0 is applied.
     */
    public synchronized void applyExposureCompensation(float exposureCompensationValue) {
        try {
            int[] availableAEModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (availableAEModes == null || availableAEModes.length == 0) {
                Log.e(TAG, "Exposure compensation not supported.");
                return;
            }

            Range<Integer> exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (exposureCompensationRange == null) {
                Log.e(TAG, "Exposure compensation range not available.");
                return;
            }

            int minEC = exposureCompensationRange.getLower();
            int maxEC = exposureCompensationRange.getUpper();

            if (exposureCompensationValue < minEC || exposureCompensationValue > maxEC) {
                Log.e(TAG, "Exposure compensation value out of range.");
                return;
            }

            // configureViewFinder clears both while it rebuilds the session; this step is skipped.
            if (requestBuilder == null || captureSession == null) {
                return;
            }
            // The float is truncated to int, so fractional steps are dropped.
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureCompensationValue);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    /**
     * Holds whatever readMaxZoom read in open.
     */
    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Each step checks for null, so it can run at any stage of setup, as the failure paths above
     * do. stopPreview(true) comes first so the repeating request and autofocus timer stop before
     * the session and device they use are closed.
     */
    @Override
    public void release() {
        stopPreview(true);

        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = null;

        requestBuilder = null;

        if (captureSession != null) {
            captureSession.close();
        }
        captureSession = null;

        if (cameraDevice != null) {
            cameraDevice.close();
        }
        cameraDevice = null;

        // Dropping the view means a new open(viewFinder) is needed before the camera can be used
        // again.
        viewFinder = null;

        // The thread is stopped only after the device and session are closed, since their
        // callbacks are delivered on it.
        stopBackgroundThread();
        // Removes every pending post on uiHandler, which ends the exposure cycle.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only records the flag; onConfigured reads it on the next session to reapply exposureStep and
     * the metering region.
     */
    @Override
    public void setAutoExposureLock(boolean lock) {
        exposureLocked = lock;
    }

    /**
     * Clamps to [1, maxZoom] and crops a centred rectangle of the active array scaled by 1/zoom:
     * for a 4000×3000 array at zoom 2 the crop is 2000×1500 at (1000, 750), so Rect(1000, 750,
     * 3000, 2250). Does nothing until a session exists; startPreview retries with requestedZoom
     * when it differs from zoomLevel.
     */
    @Override
    public synchronized void setZoom(float zoomLevel) {
        if (requestBuilder != null && captureSession != null && maxZoom >= 1) {
            if (zoomLevel > maxZoom) {
                zoomLevel = maxZoom;
            } else if (zoomLevel < 1) {
                zoomLevel = 1;
            }
            try {
                // The clamped value is recorded, which is what startPreview and stopPreview
                // compare against.
                this.zoomLevel = zoomLevel;

                Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                int cropRegionWidth = (int) Math.floor(sensorRect.width() / zoomLevel);
                int cropRegionHeight = (int) Math.floor(sensorRect.height() / zoomLevel);

                int cropRegionX = (sensorRect.width() - cropRegionWidth) / 2;
                int cropRegionY = (sensorRect.height() - cropRegionHeight) / 2;

                if (cropRegionX < 0) {
                    cropRegionX = 0;
                }
                if (cropRegionY < 0) {
                    cropRegionY = 0;
                }

                Rect scaler = new Rect(cropRegionX,
                        cropRegionY,
                        cropRegionX + cropRegionWidth,
                        cropRegionY + cropRegionHeight);

                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, scaler);
                // Same rule as setFlash: replace the repeating request while previewing, otherwise
                // send one capture.
                if (previewStarted) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.d(TAG, "Zoom can't be changed: " + ex.getMessage());
            }
        }
    }
}
