// Stand-in for CameraX's CameraSelector (androidx.camera:camera-core, not served here): the stand-in
// has one camera, so a selector only names it.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
