/*
 * Holds recognized text and barcode values, and either one stays null when its source was not set.
 */
package com.ralderix.vinscanner

import com.google.mlkit.vision.text.Text
import com.ralderix.vinscanner.v1.BarcodeResult

interface ITaskResult {
    var text: Text?
    var barcode: List<BarcodeResult>?
}
