/*
 * Lists camera stages, from not ready up to active decoding.
 */
package scanner.state;

public enum CameraState {
    CAMERA_NOT_READY,
    REQUESTING_PERMISSION,
    CAMERA_IS_OPENING,
    CAMERA_READY,
    PREVIEW_ACTIVE,
    DECODING_ACTIVE
}
