/*
 * Holds package defaults: NORMAL scan resolution and a black overlay whose alpha, 256 / 5 * 2, is
 * 102 in integer arithmetic.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexResolution;

class SyledexDefaults {

    static final SyledexResolution DEFAULT_RESOLUTION = SyledexResolution.NORMAL;

    // default overlay color (semi-transparent black)
    static final int OVERLAY_COLOR = Color.argb(256 / 5 * 2, 0, 0, 0);
}
