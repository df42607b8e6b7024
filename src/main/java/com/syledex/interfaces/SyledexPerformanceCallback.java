package com.syledex.interfaces;

/**
 * Receives the frame rate and the processing time as floats.
 */
public interface SyledexPerformanceCallback {
    void performanceReceived(float fps, float processTime);
}
