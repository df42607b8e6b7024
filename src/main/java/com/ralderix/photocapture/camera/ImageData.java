package com.ralderix.photocapture.camera;

/**
 * One photo of the strip, kept as the path of its file.
 */
public class ImageData {
    private final String filePath;

    public ImageData(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        return filePath;
    }
}
