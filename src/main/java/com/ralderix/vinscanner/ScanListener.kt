/*
 * Receives scan output as plain strings rather than the ML Kit objects used in ITaskResult.
 */
package com.ralderix.vinscanner

interface ScanListener {
    fun onTextFound(text: String)
    fun onBarcodeFound(barcode: String): Boolean
    fun hasMatch(): Boolean
}
