/*
 * A callback that receives a preview frame as bytes, along with its size, format and Image.
 */
package com.syledex.interfaces;

import android.media.Image;

public interface SyledexPreviewFramesCallback {
    void previewFrameReceived(byte[] previewData, int width, int height, int previewFormat, Image image);
}
