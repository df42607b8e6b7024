package com.syledex.interfaces;

/**
 * Receives the detections per second and the frames per second that PerformanceMonitor counts.
 */
public interface SyledexPerformanceCallback {
    void performanceReceived(float detectionsPerSecond, float framesPerSecond);
}
