// Stand-in for CameraX's ImageAnalysis use case (androidx.camera:camera-core, not served here): hands
// each frame the bound camera delivers to the analyzer on its executor, one at a time (the next
// frame comes once the analyzer has closed the last one).
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis {

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        analyzer = null;
    }

    /** Called by the camera with a frame; false if no analyzer takes it (the frame is dropped). */
    public synchronized boolean deliver(ImageProxy image) {
        if (analyzer == null) {
            return false;
        }
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(image));
        return true;
    }
}
