// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core, not served here): a camera frame
// in YUV planes, with the members the app reads.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    PlaneProxy[] getPlanes();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    @Override
    void close();
}
