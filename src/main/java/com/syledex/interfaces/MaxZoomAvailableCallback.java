/*
 * A callback that reports the maximum zoom value available.
 */
package com.syledex.interfaces;

public interface MaxZoomAvailableCallback {
    void onMaxZoomAvailable(float maxZoomAvailable);
}
