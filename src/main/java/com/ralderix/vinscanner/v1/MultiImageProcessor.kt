/*
 * Runs on-device recognition on camera frames, alternating between ML Kit text recognition and
 * barcode detection, then draws and reports what it finds. Each detectInImage call starts only one
 * kind of detection and flips detectText, so every Task carries work for a single detector.
 * onSuccess fills in the missing kind from the previous result held in cached, which keeps both
 * text and barcode graphics on screen. lastImage, set in detectInImage, is the bitmap that
 * TextGraphic draws over in onSuccess. Found barcodes go through parseVIN to scanListener, and
 * stop releases the recognizers.
 */
package com.ralderix.vinscanner.v1

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.syledex.SyledexConfig
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.ralderix.vinscanner.Constants
import com.ralderix.vinscanner.GraphicOverlay
import com.ralderix.vinscanner.ITask
import com.ralderix.vinscanner.ITaskResult
import com.ralderix.vinscanner.ScanListener
import com.ralderix.vinscanner.Task
import com.ralderix.vinscanner.parseVIN
import com.ralderix.vinscanner.barcodescanner.BarcodeGraphic
import com.ralderix.vinscanner.textdetector.TextGraphic

/** Processor for detecting multiple elements in a single image */
class MultiImageProcessor(
    val context: Context,
    val scanListener: ScanListener,
    val syledexConfig: SyledexConfig,
    val barcodeMode: String = "syledex" // Inputs: syledex, vision
) : VisionProcessorBase<Text>(context) {

    // Member for detecting text
    private val textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    // Alternates between text and barcode detection on each frame
    private var detectText = false

    /**
     * Created in every mode, but only the "vision" mode uses it in detectInImage, and only that
     * mode closes it in stop.
     */
    private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()

    /**
     * Holds the frame from the latest detectInImage call, which onSuccess passes to TextGraphic.
     */
    private var lastImage: Bitmap? = null

    init {
        // Each new processor overwrites the shared config, so get returns the config of the most
        // recently constructed processor.
        syledexConfigSingleton = syledexConfig
    }

    companion object {
        private const val TAG = "ImageProcessor"

        private lateinit var syledexConfigSingleton: SyledexConfig
        /**
         * Calling this before any processor has been constructed throws
         * UninitializedPropertyAccessException, because the backing property is lateinit.
         */
        fun get(): SyledexConfig {
            return syledexConfigSingleton
        }

        /**
         * Walks blocks, lines and elements only to log them, so with Constants.DEBUG false it has
         * no visible effect; null text is skipped.
         */
        private fun logExtrasForTesting(text: Text?, scanListener: ScanListener) {
            if (text != null) {
                if (Constants.DEBUG)
                Log.v(
                    MANUAL_TESTING_LOG,
                    "Detected text has : ${text.textBlocks.size} blocks"
                )
                text.textBlocks.forEachIndexed { index, textBlock ->
                    val lines = textBlock.lines
                    if (Constants.DEBUG)
                    Log.v(
                        MANUAL_TESTING_LOG,
                        String.format("Detected text block %d has %d lines", index, lines.size)
                    )
                    lines.forEachIndexed { lineIndex, line ->
                        val elements = line.elements
                        elements.forEachIndexed { elementIndex, _ ->
                            if (Constants.DEBUG)
                            Log.v(
                                MANUAL_TESTING_LOG,
                                String.format(
                                    "Detected text element %d says: %s",
                                    elementIndex, elements[elementIndex].text
                                )
                            )
                        }
                    }
                }
            }


        }

        private fun reportBarcode(barcode: BarcodeResult?, scanListener: ScanListener) {
            if (barcode != null) {
                // The raw barcode value goes through parseVIN first, so onBarcodeFound receives
                // the parsed VIN rather than the raw string.
                var vin = parseVIN(barcode.rawValue)!!
                scanListener.onBarcodeFound(vin)
                if (Constants.DEBUG)
                Log.v(MANUAL_TESTING_LOG, "barcode display value: ${vin}")
            }
        }
    }

    override fun stop() {
        super.stop()
        textRecognizer.close()
        // This class holds no syledex resource, so only the "vision" mode has a scanner to close.
        when (barcodeMode) {
            "syledex" -> {
                // Do Nothing
            }
            "vision" -> {
                barcodeScanner.close()
            }
            else -> {
                // Do Nothing
            }
        }
    }

    override fun detectInImage(
        image: InputImage,
        originalCameraImage: Bitmap?,
        regionOfInterest: RectF
    ): ITask {

        lastImage = originalCameraImage!!



        var task = Task()

        // detectText starts false, so frame 1 runs barcode detection, frame 2 runs text, frame 3
        // runs barcode, and so on.
        if (detectText) {
            task.text = textRecognizer.process(image)
            Log.d(TAG, "Detecting method: text")
        } else {

            // Any mode other than "syledex" or "vision" leaves the task with no barcode work for
            // this frame.
            when (barcodeMode) {
                "syledex" -> {
                    // A new SyledexTask is built for every barcode frame from the camera bitmap
                    // and the constructor's config.
                    task.syledex =
                        SyledexTask(context, originalCameraImage, syledexConfig).execute();
                }
                "vision" -> {
                    task.barcode = barcodeScanner.process(image)
                }
                else -> {
                    // Do Nothing
                }
            }
            Log.d(TAG, "Detecting method: barcode")

        }

        // Flip the boolean
        detectText = !detectText
        return task


    }


    /**
     * Last merged result, used to fill in whichever detector did not run on the current frame.
     */
    var cached: ITaskResult? = null;


    override fun onSuccess(
        result: ITaskResult,
        graphicOverlay: GraphicOverlay
    ) {

        // Example: a text frame arrives with barcode null, so the previous barcodes are copied in,
        // then drawn and reported to scanListener again. The merged result is cached afterwards,
        // so values carry forward until their detector returns a non-null result.
        if (cached != null) {
            if (result.text == null) result.text = cached!!.text

            if (result.barcode == null) result.barcode = cached?.barcode
        }


        // Display text detection
        if (result.text != null) {
            Log.d(TAG, "On-device Text detection successful")
            logExtrasForTesting(result.text, scanListener)
            graphicOverlay.add(
                TextGraphic(
                    graphicOverlay,
                    result.text!!,
                    scanListener,
                    false,
                    lastImage!!
                )
            )
        }

        // Display barcode detection
        if (result.barcode != null) {
            // An empty list means detection ran but found nothing; it is only logged, and the loop
            // below does not run.
            if (result.barcode!!.isEmpty()) {
                Log.v(MANUAL_TESTING_LOG, "No barcode has been detected")
            }

            for (i in 0 until result.barcode!!.size) {
                val barcode = result.barcode!![i]
                graphicOverlay.add(BarcodeGraphic(graphicOverlay, barcode))
                reportBarcode(barcode, scanListener)
            }
        }

        // Stored after merging, so the next frame inherits both kinds of result.
        cached = result;

    }

    /**
     * Only logs here; the base class has already cleared the overlay and shown a toast before
     * calling this.
     */
    override fun onFailure(e: Exception) {
        Log.w(TAG, "Image processing failed." + e)
    }
}
