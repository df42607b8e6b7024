/*
 * A callback for configuration results: either success, or failure carrying a SyledexException.
 */
package com.syledex.interfaces;

import com.syledex.exceptions.SyledexException;

public interface SyledexConfigCallback {
    void onSuccess();
    void onFail(SyledexException exception);
}
