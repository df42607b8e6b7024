package scanner.state;

/**
 * The camera API a controller uses: android.hardware.Camera (1) or camera2 (2).
 */
public enum CameraVersion {
    CAMERA_VERSION_1,
    CAMERA_VERSION_2
}
