/*
 * A callback that reports whether a flash is available.
 */
package com.syledex.interfaces;

public interface FlashAvailableCallback {
    void onFlashAvailable(boolean isAvailable);
}
