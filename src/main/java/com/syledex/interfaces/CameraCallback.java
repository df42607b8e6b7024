/*
 * A callback for opening the camera: either it is ready, or it failed with a reason.
 */
package com.syledex.interfaces;

public interface CameraCallback {
    void onCameraReady();
    void onCameraFailedToOpen(String reason);
}
