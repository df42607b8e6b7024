/*
 * onCreate picks the engine, builds its view and calls startScanning once that engine is ready.
 * Either engine passes candidates to onBarcodeFound, which lets through only a valid VIN and sets
 * matched so that later candidates are refused. It then stops scanning on the UI thread, beeps and
 * shows a review sheet; rescan starts again and clears matched, while accept returns the VIN. The
 * torch, stopScanning and startScanning all take the syledexView being set as the sign of the
 * syledex engine.
 */
package com.ralderix.vinscanner.v2;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.ralderix.vinscanner.CameraXViewModel;
import com.ralderix.vinscanner.GraphicOverlay;
import com.ralderix.vinscanner.R;
import com.ralderix.vinscanner.ScanListener;
import com.ralderix.vinscanner.VinValidatorKt;
import com.ralderix.vinscanner.v1.MultiImageProcessor;
import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.SyledexHelper;
import com.syledex.SyledexView;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

/**
 * Scans a VIN with the camera and offers it for review. The "engine" extra picks the scanner:
 * "syledex" (default) scans live in a SyledexView with the VIN template; "vision" runs the camera
 * frames through MultiImageProcessor (text recognition and ML Kit barcodes, in turn). Accepting
 * returns RESULT_OK with the VIN in "scannedBarCode"; cancel and back return RESULT_CANCELLED.
 */
public class VinScannerActivity extends AppCompatActivity implements ScanListener {
    /**
     * A code of its own, apart from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_CANCELLED = 9002;
    private static final String TAG = "VinScannerActivity";
    /** No licence key ships with the app. */
    private static final String LICENSE_KEY = "";

    /**
     * After onCreate this is only "vision" or "syledex"; a missing or unknown extra becomes
     * "syledex".
     */
    private String engine;
    private SyledexConfig syledexConfig;
    private SyledexView syledexView;
    private GraphicOverlay graphicOverlay;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private MultiImageProcessor imageProcessor;
    private ImageView torchButton;
    private boolean torchOn;
    /**
     * Volatile because processors read it through hasMatch. It is true from the first accepted VIN
     * until startScanning runs again.
     */
    private volatile boolean matched;
    private SoundPool soundPool;
    /**
     * Sound id from SoundPool.load, played once for each accepted VIN.
     */
    private int beep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = getIntent().getStringExtra("engine");
        if (!"vision".equals(engine)) {
            engine = "syledex";
        }
        // One stream suffices for the single beep.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beep = soundPool.load(this, R.raw.beep, 1);
        // Built for both engines, since the vision processor receives it too.
        syledexConfig = new SyledexConfig(this, LICENSE_KEY, this::onLicenseCheck);

        if (engine.equals("vision")) {
            setContentView(R.layout.activity_vision_camerax_live_preview);
            graphicOverlay = findViewById(R.id.graphic_overlay);
            // The provider arrives asynchronously, so scanning starts from the observer; it starts
            // again if the LiveData delivers another provider.
            new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                    .get(CameraXViewModel.class)
                    .getProcessCameraProvider()
                    .observe(this, provider -> {
                        cameraProvider = provider;
                        startScanning();
                    });
        } else {
            setContentView(R.layout.vin_scanner);
            syledexView = findViewById(R.id.syledexView);
            syledexView.config = syledexConfig;
            // Scanning starts whether or not the VIN template is applied; on failure the view
            // scans with its configuration as it stands.
            SyledexHelper.applyConfigSettingsFromTemplate(this, syledexConfig, SyledexConfigTemplate.VIN,
                    new SyledexConfigCallback() {
                        @Override
                        public void onSuccess() {
                            startScanning();
                        }

                        @Override
                        public void onFail(SyledexException exception) {
                            Log.e(TAG, "VIN template not applied", exception);
                            startScanning();
                        }
                    });
        }
        findViewById(R.id.ivCancel).setOnClickListener(v -> cancel());
        torchButton = findViewById(R.id.ivTorch);
        torchButton.setOnClickListener(v -> toggleTorch());
    }

    /**
     * Clears matched first, so that after a rescan a new VIN can be accepted.
     */
    private void startScanning() {
        matched = false;
        if (syledexView != null) {
            syledexView.startScanning((results, barsImages, fullImage) -> {
                if (results.length > 0) {
                    // Only the first result is used; its text goes through parseVIN before
                    // onBarcodeFound validates it.
                    onBarcodeFound(VinValidatorKt.parseVIN(results[0].textualData));
                }
            });
        } else if (cameraProvider != null) {
            // Removes graphics left from the previous session.
            graphicOverlay.clear();
            // A new processor for each session; stopScanning stops the previous one.
            imageProcessor = new MultiImageProcessor(this, this, syledexConfig, engine);
            ImageAnalysis analysis = new ImageAnalysis.Builder().build();
            // Frames are analysed on the main thread, where the overlay is also updated.
            analysis.setAnalyzer(ContextCompat.getMainExecutor(this), image -> {
                graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight());
                imageProcessor.processImageProxy(image, graphicOverlay);
            });
            // The returned Camera drives the torch; unbindAll in stopScanning releases it before a
            // rescan binds again.
            camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis);
        }
    }

    /**
     * Picks its branch by whether the syledex view exists, as startScanning does.
     */
    private void stopScanning() {
        if (syledexView != null) {
            syledexView.stopScanning();
        } else {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
            if (imageProcessor != null) {
                imageProcessor.stop();
            }
        }
    }

    private void toggleTorch() {
        if (syledexView != null) {
            // The flash query answers through a callback; torchOn and the icon change only if
            // flash is available.
            syledexView.isFlashAvailable(available -> {
                if (available) {
                    setTorch(!torchOn);
                    syledexView.setFlashEnabled(torchOn);
                }
            });
        } else if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            // Without a bound camera with a flash unit, the tap does nothing.
            setTorch(!torchOn);
            camera.getCameraControl().enableTorch(torchOn);
        }
    }

    /**
     * Keeps the state and the icon in step; the callers then switch the actual light.
     */
    private void setTorch(boolean on) {
        torchOn = on;
        torchButton.setImageResource(on ? R.drawable.torch_active : R.drawable.torch_inactive);
    }

    /**
     * The licence check's answer; with the syledex engine a refusal is shown to the user, who may
     * still cancel (the vision engine does not decode with the barcode SDK).
     */
    private void onLicenseCheck(Syledex.LicenseCheckResult result) {
        Log.i(TAG, "Licence check: " + result.code + " " + result.message);
        // A non-zero code is a refusal. It is shown only with the syledex engine, and only while
        // the activity is not finishing; the dialog is posted to the UI thread.
        if (result.code != 0 && engine.equals("syledex")) {
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setMessage(result.message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        }
    }

    @Override
    public void onTextFound(String text) {
        // Recognised text goes through the same VIN check as barcodes.
        onBarcodeFound(text);
    }

    /** Offers the first valid VIN for review; scanning stops until the user rescans. */
    @Override
    public boolean onBarcodeFound(String barcode) {
        // Returns false for anything that is not a valid VIN or that arrives after a match; it
        // returns true only for the candidate that set matched.
        if (matched || !VinValidatorKt.isValidVIN(barcode)) {
            return false;
        }
        matched = true;
        // Stopping, the beep and the dialog all touch the camera or views, so they run on the UI
        // thread.
        runOnUiThread(() -> {
            stopScanning();
            soundPool.play(beep, 1f, 1f, 1, 0, 1f);
            showReview(barcode);
        });
        return true;
    }

    @Override
    public boolean hasMatch() {
        return matched;
    }

    private void showReview(String vin) {
        Dialog review = new Dialog(this, R.style.BottomSheetDialog);
        review.setContentView(R.layout.activity_review_detected_vin);
        // Not cancelable, so the user must choose accept or rescan, and scanning is never left
        // stopped with no way back.
        review.setCancelable(false);
        review.getWindow().setGravity(Gravity.BOTTOM);
        ((TextView) review.findViewById(R.id.idTextVin)).setText(vin);
        review.findViewById(R.id.idBtnAccept).setOnClickListener(v -> {
            review.dismiss();
            setResult(RESULT_OK, new Intent().putExtra("scannedBarCode", vin));
            finish();
        });
        review.findViewById(R.id.idBtnRescan).setOnClickListener(v -> {
            review.dismiss();
            // startScanning clears matched and, with vision, binds the camera again.
            startScanning();
        });
        review.show();
    }

    private void cancel() {
        setResult(RESULT_CANCELLED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back gives RESULT_CANCELLED, the same as the cancel icon.
        cancel();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera or scanner before the SoundPool.
        stopScanning();
        soundPool.release();
        super.onDestroy();
    }
}
