/*
 * Hosts a camera preview and barcode decoding as a layout view, driven by a CameraState field that
 * moves from not ready through permission request and opening to ready, preview active and
 * decoding active. The camera controller reports back through onCameraReady, onCameraFailedToOpen
 * and previewFrameReceived. Frames go to the asynchronous decoder while decoding is active, and
 * otherwise straight to the client's frame callback. Requests made before the camera is ready are
 * recorded in startRequested, scanRequested and the pending flash and zoom callbacks, and
 * resumePending replays them once the controller reports. Decode results come back through the two
 * listener classes, then pass through overlay drawing, duplicate filtering and bitmap building
 * before reaching the result callback.
 */
package com.syledex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import app.camera.CameraController;
import app.camera.CameraHelper;
import app.tone.AnimationStartListener;
import app.tone.ToneBeeper;
import scanner.overlay.BarcodeOverlay;
import scanner.state.CameraState;

import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;

public class SyledexView extends RelativeLayout
        implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    private static final String logTag = SyledexView.class.getSimpleName();

    /**
     * Reacts only when the root content view changes size after a non-empty layout, as in a
     * rotation from 1080x1920 to 1920x1080, and ignores a first layout from 0x0. It re-lays out
     * the preview, refreshes the camera orientation and forces the region of interest to be
     * recomputed for the new size. It is registered in openCamera and removed in surfaceDestroyed.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Rect newRect = new Rect(l, t, r, b);
            Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            if (cameraController != null && oldRect.width() > 0 && oldRect.height() > 0)
                if (oldRect.height() != newRect.height() || oldRect.width() != newRect.width()) {
                    previewView.getPreview().requestLayout();
                    cameraController.refreshOrientation();
                    updateRegionOfInterest(true);
                    SyledexLog.i(logTag, "Orientation is changed");
                }
        }
    };

    /**
     * Main-looper handler used to post camera, frame, flash and zoom callbacks and to hide or show
     * the preview from camera callbacks.
     */
    private Handler mainHandler;

    /**
     * Callbacks are held only softly. A callback with no other strong reference can be cleared by
     * the garbage collector and is then skipped without notice, so callers must keep their own
     * reference.
     */
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;

    /**
     * Recreated on each startScanning call while a performance callback is set, and stopped and
     * cleared when scanning stops or pauses.
     */
    private PerformanceMonitor performanceTracker;

    private BarcodeOverlay overlayRenderer;
    private PreviewContainer previewView;

    private ViewGroup contentView;

    /**
     * History passed to duplicate filtering. It is replaced by an empty list in pauseScanning and
     * stopScanning, so each session starts from an empty history.
     */
    private ArrayList<TimestampedValue<Date, String>> recentResults;

    private CameraState cameraState;

    /**
     * Set when a start or scan has to wait for permission, camera opening or a resolution change.
     * resumePending acts on both flags and then clears them, and a permission refusal clears them
     * too.
     */
    private boolean startRequested;
    private boolean scanRequested;

    private boolean forceLegacyCameraEnabled;

    private CameraController cameraController;

    private ToneBeeper beepPlayer;

    private Vibrator vibrator;

    private ScaleGestureDetector pinchDetector;

    private BKImageDecodeListener resultListener;
    private ImageDecodeListener imageResultListener;

    /**
     * Public and possibly null: most paths check it, but startScanning throws NullPointerException
     * without it.
     */
    public SyledexConfig config;

    public SyledexView(Context context, boolean forceLegacyCameraEnabled) {
        super(context);
        // Assigned before initView because initView passes it to CameraHelper.create.
        this.forceLegacyCameraEnabled = forceLegacyCameraEnabled;
        initView(context, null);
    }

    public SyledexView(Context context) {
        // A null literal cannot be a boolean, so this resolves to the AttributeSet constructor,
        // which reads the legacy flag as false when no attributes are given.
        this(context, null);
    }

    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyledexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read ahead of initView for the same reason; any RuntimeException while reading falls
        // back to false.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
        try {
            forceLegacyCameraEnabled = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
        } catch (RuntimeException rex) {
            forceLegacyCameraEnabled = false;
            SyledexLog.d(logTag, "forceLegacyCameraEnabled attribute: " + rex.getLocalizedMessage());
        } finally {
            if (a != null) a.recycle();
        }
        initView(context, attrs);
    }

    private void playBeepOnSuccess() {
        if (config != null && config.isBeepOnSuccessEnabled())
            beepPlayer.playBeep();
    }

    /**
     * Guarded so that overlapping start, scan, flash and zoom requests share one permission
     * request. On result code 0 the camera is opened. Otherwise pending flash and zoom queries are
     * flushed, answering false and -1 while the camera stays unusable, and pending start and scan
     * requests are dropped.
     */
    private void requestCameraPermission() {
        if (cameraState == CameraState.REQUESTING_PERMISSION)
            return;
        cameraState = CameraState.REQUESTING_PERMISSION;
        PermissionFragment.startRequest(getContext(), Manifest.permission.CAMERA, new PermissionFragment.PermissionResultListener() {
            @Override
            public void onResult(int resultCode) {
                cameraState = CameraState.CAMERA_NOT_READY;
                if (resultCode == 0)
                    openCamera();
                else {
                    flushPendingCallbacks();
                    scanRequested = false;
                    startRequested = false;
                }
            }
        });
    }

    /**
     * Stops the preview and returns to CAMERA_READY so a later startCamera or startScanning can
     * restart it; the preview view is hidden through the main handler.
     */
    private void resetPreview() {
        if (isPreviewActive()) cameraController.stopPreview(false);
        cameraState = CameraState.CAMERA_READY;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewView.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Called for each frame sent to the decoder, so a decoder config with no enabled decoders
     * shows the overlay's empty view while scanning.
     */
    private void applyDecoderOverlay() {
        if (config.getDecoderConfig().GetEnabledDecoders().length == 0) {
            overlayRenderer.showEmptyView();
        } else {
            overlayRenderer.hideEmptyView();
        }
    }

    /**
     * cancel stops any pulse still running, so results arriving close together restart a single
     * 150 ms pulse instead of stacking.
     */
    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }

    /**
     * Applies zoomFactor and flashEnabled from XML, defaulting to 1 and false when absent or
     * unreadable. It runs while the state is not ready, so both values go to the controller's
     * requested-zoom and torch setters rather than the live-preview ones.
     */
    private void setAttributeValuesOrDefault(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.SyledexView, 0, 0);
            try {
                try {
                    setZoomFactor(a.getFloat(R.styleable.SyledexView_zoomFactor, 1f));
                } catch (RuntimeException rex) {
                    setZoomFactor(1f);
                    SyledexLog.d(logTag, "ZoomFactor attribute: " + rex.getLocalizedMessage());
                }
                try {
                    setFlashEnabled(a.getBoolean(R.styleable.SyledexView_flashEnabled, false));
                } catch (RuntimeException rex) {
                    setFlashEnabled(false);
                    SyledexLog.d(logTag, "FlashEnabled attribute: " + rex.getLocalizedMessage());
                }
            } finally {
                if (a != null) a.recycle();
            }
        } else {
            setZoomFactor(1f);
            setFlashEnabled(false);
        }
    }

    /**
     * Answers at once, on the caller's thread, when the camera is ready or previewing. Otherwise
     * the callback is kept and the camera is opened or permission is requested;
     * flushPendingCallbacks answers it later, with -1 if the camera did not become usable. Only
     * one pending callback is kept, so a second call replaces the first.
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback callback) {
        if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            if (isCameraUsable()) {
                maxZoomCallbackRef = null;
                callback.onMaxZoomAvailable(cameraController.getMaxZoom());
            } else {
                maxZoomCallbackRef = new SoftReference<>(callback);
                openCamera();
            }
        } else {
            maxZoomCallbackRef = new SoftReference<>(callback);
            requestCameraPermission();
        }
    }

    /**
     * Same pattern as getMaxZoomFactor, answering false where that method answers -1.
     */
    public void isFlashAvailable(FlashAvailableCallback callback) {
        if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            if (isCameraUsable()) {
                flashCallbackRef = null;
                callback.onFlashAvailable(cameraController.isFlashSupported());
            } else {
                flashCallbackRef = new SoftReference<>(callback);
                openCamera();
            }
        } else {
            flashCallbackRef = new SoftReference<>(callback);
            requestCameraPermission();
        }
    }

    /**
     * Called by the camera controller. It drops to not ready, then resumePending answers pending
     * flash and zoom queries with false and -1 and discards pending start and scan requests, since
     * the camera is not ready.
     */
    @Override
    public void onCameraFailedToOpen(final String message) {
        SyledexLog.e(logTag, message);
        cameraState = CameraState.CAMERA_NOT_READY;
        resumePending();
        if (cameraCallbackRef != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null)
                        cb.onCameraFailedToOpen(message);
                }
            });
    }

    /**
     * Called by the camera controller. The state must be CAMERA_READY before resumePending runs,
     * because that method only replays a pending scan or start in that state.
     */
    @Override
    public void onCameraReady() {
        SyledexLog.i(logTag, "Camera is ready");
        cameraState = CameraState.CAMERA_READY;
        resumePending();
        if (cameraCallbackRef != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null)
                        cb.onCameraReady();
                }
            });
    }

    /**
     * Leaves decoding but keeps the preview running: from decoding active the state returns to
     * preview active, so later frames go straight to the frame callback. Unlike stopScanning, it
     * neither hides overlays nor stops the camera.
     */
    public void pauseScanning() {
        recentResults = new ArrayList<>();
        stopPerformanceTracking();
        if (isPreviewActive()) cameraState = CameraState.PREVIEW_ACTIVE;
    }

    /**
     * Receives camera frames from the controller. While decoding, a frame reaches the frame
     * callback only after the decoder returns it through a decode listener; in any other state it
     * is forwarded directly.
     */
    @Override
    public void previewFrameReceived(final byte[] data, final int width, final int height, final int orientation,
                                     final android.media.Image image) {
        // The preview starts hidden and is shown on the first frame that arrives while a preview
        // is active.
        if (previewView.getVisibility() != VISIBLE && isPreviewActive())
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    previewView.setVisibility(VISIBLE);
                }
            });
        // Decoding also needs config; without it, frames are only forwarded.
        if (cameraState == CameraState.DECODING_ACTIVE && config != null) {
            // Recomputed without force on each decoded frame; the config decides whether anything
            // changed.
            updateRegionOfInterest(false);
            applyDecoderOverlay();
            if (data != null) {
                if (performanceTracker != null)
                    performanceTracker.countDetection();
                Syledex.BKImage bkImage = new Syledex.BKImage(data, width, height);
                // The byte-buffer listener is shared across frames, so the rotation is written
                // just before each submission.
                resultListener.setRotation(orientation);
                Syledex.DecodeImageAsync(config.getDecoderConfig(), bkImage, resultListener);
            } else if (image != null) {
                if (performanceTracker != null)
                    performanceTracker.countDetection();

                // A return of -1 closes the image here. For any other value it stays open for
                // ImageDecodeListener, which hands it to dispatchPreviewFrame to be closed or
                // passed to the client.
                int ret = Syledex.DecodeImageAsync(config.getDecoderConfig(), image, imageResultListener);
                if (ret == -1) {
                    image.close();
                }
            }
        } else
            dispatchPreviewFrame(data, width, height, orientation, image);
    }

    public void setAutoFocusCenteredState(boolean isCentered) {
        cameraController.setAutoExposureLock(isCentered);
    }

    public void setCameraCallback(CameraCallback cameraCallback) {
        cameraCallbackRef = new SoftReference<>(cameraCallback);
    }

    public void setDynamicExposureState(boolean isDynamic) {
        cameraController.setExposureCycle(isDynamic);
    }

    public void setFlashEnabled(boolean flashEnabled) {
        if (isPreviewActive())
            cameraController.setFlash(flashEnabled);
        else
            cameraController.setTorch(flashEnabled);
    }

    public void setPerformanceCallback(SyledexPerformanceCallback performanceCallback) {
        performanceCallbackRef = new SoftReference<>(performanceCallback);
    }

    public void setPreviewFramesCallback(SyledexPreviewFramesCallback previewFramesCallback) {
        previewFramesCallbackRef = new SoftReference<>(previewFramesCallback);
    }

    public void setZoomFactor(float zoomLevel) {
        if (isPreviewActive())
            cameraController.setZoom(zoomLevel);
        else
            cameraController.setRequestedZoom(zoomLevel);
    }

    /**
     * Starts the preview at once when the camera is ready with the configured resolution.
     * Otherwise it sets startRequested and first requests permission, opens the camera or applies
     * the configured resolution, and resumePending calls back here once the controller reports
     * ready. Does nothing while a preview is already active.
     */
    public void startCamera() {
        if (!isPreviewActive()) {
            if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                if (isCameraReady()) {
                    if (config != null && cameraController.getResolution() != config.getSyledexResolution()) {
                        startRequested = true;
                        cameraController.applyResolution(config.getSyledexResolution(), true);
                    } else {
                        cameraState = CameraState.PREVIEW_ACTIVE;
                        cameraController.startPreview();
                    }
                } else {
                    startRequested = true;
                    openCamera();
                }
            } else {
                startRequested = true;
                requestCameraPermission();
            }
        }
    }

    /**
     * Ends the session by clearing the duplicate history and the performance tracker. If a preview
     * is active, it also hides the region and outlines and stops the preview, leaving the state at
     * CAMERA_READY.
     */
    public void stopScanning() {
        recentResults = new ArrayList<>();
        stopPerformanceTracking();
        if (isPreviewActive()) {
            cameraState = CameraState.PREVIEW_ACTIVE;
            overlayRenderer.hideOutline();
            overlayRenderer.hideRegion();
            resetPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SyledexLog.i(logTag, "surfaceChanged: " + holder + " " + width + " x " + height);
    }

    /**
     * A new beeper is created for each surface and released in surfaceDestroyed. Without
     * permission the camera is not opened here; a later start, scan, flash or zoom request asks
     * for it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SyledexLog.i(logTag, "surfaceCreated: " + holder);
        beepPlayer = new ToneBeeper();
        if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA))
            openCamera();
    }

    /**
     * The state is set to not ready first, so the stopScanning call only clears history and the
     * tracker. Its preview-stop branch is skipped, and the controller is released directly.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SyledexLog.i(logTag, "surfaceDestroyed: " + holder);
        cameraState = CameraState.CAMERA_NOT_READY;
        if (contentView != null)
            contentView.removeOnLayoutChangeListener(layoutChangeListener);

        stopScanning();
        cameraController.release();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewView.setVisibility(INVISIBLE);
            }
        });
        beepPlayer.release();
    }

    /**
     * Answers pending flash and zoom queries through the main handler, based on whether the camera
     * is usable when each one runs.
     */
    private void flushPendingCallbacks() {
        notifyFlashAvailable(flashCallbackRef);
        notifyMaxZoom(maxZoomCallbackRef);
    }

    private boolean isCameraReady() {
        return cameraState == CameraState.CAMERA_READY;
    }

    private boolean isPreviewActive() {
        return cameraState == CameraState.PREVIEW_ACTIVE || cameraState == CameraState.DECODING_ACTIVE;
    }

    /**
     * Opens only when the preview surface is attached to a display. Otherwise it just hides the
     * preview and leaves the state unchanged, and surfaceCreated calls it again. The opening state
     * blocks repeated opens until the controller reports ready or failure.
     */
    private void openCamera() {
        if (cameraState != CameraState.CAMERA_IS_OPENING) {
            previewView.setVisibility(INVISIBLE);
            if (previewView.getPreview().getDisplay() != null) {
                cameraState = CameraState.CAMERA_IS_OPENING;
                if (config != null) {
                    cameraController.applyResolution(config.getSyledexResolution(), false);
                }
                cameraController.open(previewView.getPreview());
                if (contentView != null) {
                    // Removed before adding, so repeated opens leave a single registration.
                    contentView.removeOnLayoutChangeListener(layoutChangeListener);
                    contentView.addOnLayoutChangeListener(layoutChangeListener);
                }
            }
        } else
            SyledexLog.i(logTag, "Camera is opening");
    }

    private void stopPerformanceTracking() {
        if (performanceTracker != null) {
            performanceTracker.stop();
            performanceTracker = null;
        }
    }

    /**
     * Runs after each ready or failure report from the controller. A pending scan wins over a
     * pending start, since scanning starts the preview itself, and both flags are cleared
     * afterwards whether or not they were acted on.
     */
    private void resumePending() {
        flushPendingCallbacks();
        if (isCameraReady()) {
            if (scanRequested && config != null)
                startScanning(resultCallbackRef.get());
            else if (startRequested)
                startCamera();
        }
        scanRequested = false;
        startRequested = false;
    }

    private boolean isCameraUsable() {
        return isCameraReady() || isPreviewActive();
    }

    /**
     * Posted, so the answer reflects the camera's usability when it runs; -1 is sent when the
     * camera is not usable. Afterwards the field is cleared, not the captured reference.
     */
    private void notifyMaxZoom(final SoftReference<MaxZoomAvailableCallback> callbackReference) {
        if (callbackReference != null)

            mainHandler.post(() -> {
                MaxZoomAvailableCallback cb = callbackReference.get();
                if (cb != null) {
                    cb.onMaxZoomAvailable(isCameraUsable() ? cameraController.getMaxZoom() : -1);
                }
                maxZoomCallbackRef = null;
            });
    }

    /**
     * Requires config. When decoding is already active, only the performance tracker is restarted.
     * Otherwise the callback is stored and decoding starts at once from ready or preview, or is
     * deferred through scanRequested behind a resolution change, camera opening or permission
     * request.
     */
    public void startScanning(SyledexResultCallback callback) throws NullPointerException {
        if (this.config == null)
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        if (cameraState != CameraState.DECODING_ACTIVE) {
            resultCallbackRef = new SoftReference<>(callback);
            if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                // Resolution changes are applied only from ready; from preview active, decoding
                // starts at the current resolution.
                if (isCameraReady() || cameraState == CameraState.PREVIEW_ACTIVE) {
                    if (isCameraReady() && (cameraController.getResolution() != config.getSyledexResolution())) {
                        scanRequested = true;
                        cameraController.applyResolution(config.getSyledexResolution(), true);
                    } else {
                        // From ready this starts the preview and sets preview active, which the
                        // next line raises to decoding active; from preview active, startCamera
                        // does nothing.
                        startCamera();
                        cameraState = CameraState.DECODING_ACTIVE;
                        if (config.isRegionOfInterestVisible())
                            overlayRenderer.showRegion(config.getRegionOfInterest(),
                                    config.getRoiLineColor(),
                                    config.getRoiLineWidth(),
                                    config.getRoiOverlayBackgroundColor(),
                                    15f);

                        if (config.isLocationInPreviewEnabled()) {
                            overlayRenderer.showOutline();
                        }
                    }
                } else {
                    scanRequested = true;
                    openCamera();
                }
            } else {
                scanRequested = true;
                requestCameraPermission();
            }
        }
        // Recreated on every call, so counting restarts even if decoding was already active.
        if (performanceCallbackRef != null) {
            stopPerformanceTracking();
            performanceTracker = new PerformanceMonitor(performanceCallbackRef);
        }
    }

    /**
     * Order matters here: the handler, state and controller must exist before the attribute values
     * are applied, because setZoomFactor and setFlashEnabled read the state and call into the
     * controller.
     */
    private void initView(Context context, AttributeSet attrs) {
        mainHandler = new Handler(Looper.getMainLooper());
        cameraState = CameraState.CAMERA_NOT_READY;
        cameraController = CameraHelper.create(
                context, forceLegacyCameraEnabled, this, this);
        startRequested = false;
        scanRequested = false;
        setAttributeValuesOrDefault(attrs);

        previewView = new PreviewContainer(context);
        previewView.setVisibility(INVISIBLE);
        // Every touch on the preview is consumed and fed to the pinch detector, so the detector
        // sees complete gesture sequences.
        previewView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pinchDetector.onTouchEvent(event);
                return true;
            }
        });

        previewView.getPreview().getHolder().addCallback(this);
        addView(previewView);

        // The layout listener is only registered when the view is built from an Activity;
        // otherwise size changes are not tracked.
        if (context instanceof Activity) {
            contentView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        }


        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (config != null) {
                    if (config.isPinchToZoomEnabled()) {
                        if (isPreviewActive()) {
                            // The new zoom is the current zoom times the gesture scale. For
                            // example, 2.0 times 1.1 gives 2.2, which is applied if it is within 1
                            // and the maximum, while 1.0 times 0.9 gives 0.9, which is ignored.
                            float zoomLevel = cameraController.getZoomLevel() * detector.getScaleFactor();
                            if (zoomLevel >= 1 && zoomLevel <= cameraController.getMaxZoom() &&
                                    zoomLevel != cameraController.getZoomLevel()) {
                                cameraController.setZoom(zoomLevel);
                            }
                        }
                    }
                }
                return true;
            }
        });

        overlayRenderer = new BarcodeOverlay(previewView);
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        recentResults = new ArrayList<>();

        // The decode listeners reach this view only through soft references.
        resultListener = new BKImageDecodeListener(new SoftReference<>(this));
        imageResultListener = new ImageDecodeListener(new SoftReference<>(this));
    }

    /**
     * Called by both decode listeners; results that arrive when decoding is no longer active are
     * dropped. With close-on-result the state leaves decoding at once, so results for frames still
     * in the decoder are ignored, and feedback is given here. In continuous mode, feedback is
     * given only for results that pass duplicate filtering.
     */
    void onDecodingResult(Syledex.Result[] results, Syledex.BKImage bkImage) {
        if (cameraState == CameraState.DECODING_ACTIVE) {
            if (config != null) {
                if (config.isCloseSessionOnResultEnabled()) {
                    cameraState = CameraState.PREVIEW_ACTIVE;
                    playBeepOnSuccess();
                    vibrateOnSuccess();
                }
            }
            dispatchResults(results, bkImage);
        }
    }

    /**
     * Delivers only the results that BitmapUtils.filterResults keeps, given the history and the
     * configured duplicate threshold; nothing happens when none remain.
     */
    private void onResultsFiltered(Syledex.Result[] results, Syledex.BKLocation[] locations, Syledex.BKImage bkImage) {
        Syledex.Result[] newResults = BitmapUtils.filterResults(recentResults, results, config.getThresholdBetweenDuplicatesScans());
        if (newResults.length > 0) {
            playBeepOnSuccess();
            vibrateOnSuccess();
            deliverResults(newResults, locations, bkImage);
        }
    }

    private void notifyFlashAvailable(final SoftReference<FlashAvailableCallback> callbackReference) {
        if (callbackReference != null)

            mainHandler.post(() -> {
                FlashAvailableCallback cb = callbackReference.get();
                if (cb != null) {
                    cb.onFlashAvailable(isCameraUsable() && cameraController.isFlashSupported());
                }
                flashCallbackRef = null;
            });
    }

    /**
     * Chooses the delivery path. Locations are extracted when outlines are drawn on the preview or
     * when a live result callback wants them in the result image. With outlines and
     * close-on-result, stopping and delivery wait until the outline animation starts; with
     * outlines in continuous mode, outlines are drawn and filtered results are delivered at once.
     * Without outlines, close-on-result stops and delivers all results unfiltered, and continuous
     * mode filters them.
     */
    private void dispatchResults(Syledex.Result[] results, Syledex.BKImage bkImage) {
        if (config == null) {
            stopScanning();
            deliverResults(results, null, bkImage);
        } else {
            Syledex.BKLocation[] locations = null;
            if (config.isLocationInPreviewEnabled() || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
                locations = BitmapUtils.extractLocations(results);
            }
            // Outlines need the frame size to map locations onto the preview, so a missing
            // bkImage, which ImageDecodeListener can pass, skips them.
            if (config.isLocationInPreviewEnabled() && locations != null && locations.length > 0 && bkImage != null) {
                int previewWidth = previewView.getPreview().getMeasuredWidth();
                int previewHeight = previewView.getPreview().getMeasuredHeight();
                Syledex.BKLocation[] finalLocations = locations;
                if (config.isCloseSessionOnResultEnabled()) {

                    AnimationStartListener animationListener = new AnimationStartListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            stopScanning();
                            deliverResults(results, finalLocations, bkImage);
                        }
                    };
                    overlayRenderer.showLocations(bkImage.width,
                            bkImage.height,
                            previewWidth,
                            previewHeight,
                            locations,
                            config.getLocationLineColor(),
                            config.getLocationLineWidth(),
                            animationListener);
                } else {
                    overlayRenderer.showLocations(bkImage.width,
                            bkImage.height,
                            previewWidth,
                            previewHeight,
                            locations,
                            config.getLocationLineColor(),
                            config.getLocationLineWidth(),
                            null);
                    onResultsFiltered(results, locations, bkImage);
                }


            } else {
                if (config.isCloseSessionOnResultEnabled()) {
                    stopScanning();
                    deliverResults(results, locations, bkImage);
                } else {
                    onResultsFiltered(results, locations, bkImage);
                }
            }
        }
    }

    /**
     * Builds the payload only while the result callback is alive. The optional full image carries
     * locations only when location-in-image is enabled. One crop per result is made from the frame
     * bitmap; if toBitmap returns null, every slot in portions stays null, but the results are
     * still delivered.
     */
    private void deliverResults(final Syledex.Result[] results, final Syledex.BKLocation[] locations,
                                final Syledex.BKImage bkImage) {
        if (resultCallbackRef.get() != null) {
            Bitmap decodedBitmap = null;
            if (config != null && config.isImageResultEnabled() && bkImage != null) {
                Display display = getDisplay();
                int deviceOrientation = display != null ? display.getRotation() : 0;
                int previewWidth = previewView.getPreview().getMeasuredWidth();
                int previewHeight = previewView.getPreview().getMeasuredHeight();
                decodedBitmap = BitmapUtils.createResultImage(bkImage, deviceOrientation, getWidth(), getHeight(), previewWidth, previewHeight,
                        config.isLocationInImageResultEnabled() ? locations : null, config.getLocationLineColor(), config.getLocationLineWidth());
            }
            Bitmap cameraBitmapImage = BitmapUtils.toBitmap(bkImage);
            Bitmap[] portions = new Bitmap[results.length];
            if (cameraBitmapImage != null) {
                for (int ci = 0; ci < results.length; ci++) {
                    Syledex.Result result = results[ci];
                    Display display = getDisplay();
                    int displayRotation = display != null ? display.getRotation() : Surface.ROTATION_0;
                    Bitmap croppedBitmap = BitmapUtils.cropAndBlurRegion(cameraBitmapImage, result.location.points, 8, 3, displayRotation, getContext());
                    portions[ci] = croppedBitmap;
                }
            }
            BitmapUtils.notifyScanningFinished(resultCallbackRef.get(), results, portions, decodedBitmap);
        }
    }

    /**
     * Counts the frame and hands it to the client's frame callback on the main looper. Ownership
     * of a media Image passes with it, and when no callback is set or the callback has been
     * collected, the image is closed here.
     */
    void dispatchPreviewFrame(final byte[] data, final int width, final int height, final int orientation, final Image image) {
        if (performanceTracker != null)
            performanceTracker.countFrame();
        if (previewFramesCallbackRef != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyledexPreviewFramesCallback cb = previewFramesCallbackRef.get();
                    if (cb != null)
                        cb.previewFrameReceived(data, width, height, orientation, image);
                    else if (image != null)
                        image.close();
                }
            });
        else if (image != null)
            image.close();
    }

    /**
     * force is true after a layout change and false for each frame. The overlay is redrawn when
     * the config reports a new region, or when the overlay's stroke or fill differs from the
     * config.
     */
    private void updateRegionOfInterest(boolean force) {
        Display display = getDisplay();
        if (display != null && config != null) {
            int previewWidth = previewView.getPreview().getMeasuredWidth();
            int previewHeight = previewView.getPreview().getMeasuredHeight();
            boolean isUpdated = config.applyRegionOfInterest(
                    force, display.getRotation(), getWidth(), getHeight(),
                    previewWidth, previewHeight);
            if (config.isRegionOfInterestVisible() && (isUpdated || isRoiChanged(config)))
                overlayRenderer.updateRegion(config.getRegionOfInterest(),
                        config.getRoiLineColor(),
                        config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(),
                        15f);
        }
    }

    /**
     * Catches style-only changes to the config that leave the region geometry unchanged.
     */
    private boolean isRoiChanged(SyledexConfig config) {
        return config.getRoiLineColor() != overlayRenderer.getStrokeColor()
                || config.getRoiLineWidth() != overlayRenderer.getStrokeWidth()
                || config.getRoiOverlayBackgroundColor() != overlayRenderer.getFillColor();
    }

    public CameraState getSyledexState() {
        return cameraState;
    }

    public boolean isForceLegacyCameraEnabled() {
        return forceLegacyCameraEnabled;
    }
}
