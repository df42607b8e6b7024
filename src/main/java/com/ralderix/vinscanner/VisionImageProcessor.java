package com.ralderix.vinscanner;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Frame processor contract; stop() should be called to release the model's resources.
 */
public interface VisionImageProcessor {

    /** Processes the images. */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay)
            throws MlKitException;

    /** Stops the underlying machine learning model and release resources. */
    void stop();
}
