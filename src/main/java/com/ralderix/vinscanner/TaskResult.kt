/*
 * A plain mutable holder; Task writes into its fields as each source succeeds.
 */
package com.ralderix.vinscanner

import com.google.mlkit.vision.text.Text
import com.ralderix.vinscanner.v1.BarcodeResult

class TaskResult : ITaskResult {
    override var text: Text? = null
    override var barcode: List<BarcodeResult>? = null
}
