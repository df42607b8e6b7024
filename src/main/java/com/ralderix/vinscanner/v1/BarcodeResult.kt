/*
 * Pairs a barcode's raw value with its position rectangle.
 */
package com.ralderix.vinscanner.v1

import android.graphics.Rect

class BarcodeResult(val position: Rect, val rawValue: String) {
}
