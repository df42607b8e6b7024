/*
 * Draws one frame of ML Kit text recognition results onto a GraphicOverlay and reports the first
 * element that parses to a valid VIN. Each draw call walks blocks, lines and elements in order,
 * keeping elements of at least 13 characters whose display rectangle lies wholly inside a centered
 * target frame. If one of them yields a valid VIN, the screen around it is dimmed and the VIN goes
 * to the ScanListener. Otherwise the candidates are labeled with their parsed text and the target
 * frame outline is drawn. The paints are built once in init and reused by every draw.
 */
package com.ralderix.vinscanner.textdetector

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.google.mlkit.vision.text.Text
import com.ralderix.vinscanner.GraphicOverlay
import com.ralderix.vinscanner.ScanListener
import com.ralderix.vinscanner.isValidVIN
import com.ralderix.vinscanner.parseVIN

/**
 * Graphic instance for rendering recognized text elements and highlighting a detected VIN within
 * an associated graphic overlay view.
 */
class TextGraphic(
        overlay: GraphicOverlay,
        private val text: Text,
        private val scanListener: ScanListener,
        private val renderBackgroundOnMatch: Boolean,
        private val lastImage: Bitmap
    ) : GraphicOverlay.Graphic(overlay) {

    /**
     * Fill for the candidate label boxes: black at MARKER_ALPHA.
     */
    private val rectPaint: Paint = Paint()
    private val textPaint: Paint

    private var transparentPaint: Paint = Paint()
    /**
     * Dims the overlay around a matched element in the match branch of draw.
     */
    private var backgroundPaint: Paint

    private var highlightPaint: Paint

    /**
     * White outline of the target frame, drawn only when no valid VIN was found in this pass.
     */
    private var targetPaint: Paint

    init {
        rectPaint.color = MARKER_COLOR
        rectPaint.style = Paint.Style.FILL
        rectPaint.alpha = MARKER_ALPHA
        textPaint = Paint()
        textPaint.color = TEXT_COLOR
        textPaint.textSize = TEXT_SIZE

        textPaint.style = Paint.Style.FILL_AND_STROKE

        transparentPaint.setARGB(0, 0, 0, 0)
        transparentPaint.alpha = 0
        transparentPaint.style = Paint.Style.STROKE
        backgroundPaint = Paint()
        backgroundPaint.color = MARKER_COLOR
        backgroundPaint.alpha = BACKGROUND_ALPHA
        backgroundPaint.style = Paint.Style.FILL

        highlightPaint = Paint()
        highlightPaint.color = Color.RED
        highlightPaint.style = Paint.Style.STROKE
        highlightPaint.strokeWidth = 4.0f

        targetPaint = Paint()
        targetPaint.color = Color.WHITE
        targetPaint.style = Paint.Style.STROKE
        targetPaint.strokeWidth = 4.0f

        // Redraw the overlay, as this graphic has been added.
        postInvalidate()

        Log.d(TAG, "Creating new TextGraphic")
    }

    /** Draws the text element annotations for position, size, and raw value on the supplied canvas. */
    override fun draw(canvas: Canvas) {
        try {
            val rectsToDraw = mutableListOf<Text.Element>()
            val orientation = overlay.context.resources.configuration.orientation
            val width = canvas.width
            val height = canvas.height
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

            // The target frame is centered, size wide and offset tall. On a portrait 1000x2000
            // canvas, size is 850, offset 400, x 75 and y 800, giving (75, 800, 925, 1200). A
            // landscape 2000x1000 canvas gives (350, 350, 1650, 650). width / 2 is integer
            // division done before the Double arithmetic.
            val size = width * (if (isLandscape)  0.65 else  0.85)
            val offset = height * (if (isLandscape)  0.3 else  0.2)
            val x = width / 2 - size / 2
            val y = height / 2 - offset / 2

            val targetRect = RectF(x.toFloat(), y.toFloat(), width - x.toFloat(), height - y.toFloat())

            // Set to the first element whose parsed text is a valid VIN. A non-null value also
            // ends the block and line loops, since break only leaves the element loop.
            var highlightedElement: Text.Element? = null

            Log.d(TAG, "Text is: ${text.text}")
            for (block in text.textBlocks) {
                if (highlightedElement != null) {
                    break
                }

                Log.d(TAG, "TextBlock text is: ${block.text}")
                for (line in block.lines) {
                    if (highlightedElement != null) {
                        break
                    }

                    Log.d(TAG, "Line text is: ${line.text}")
                    for (element in line.elements) {
                        Log.d(TAG, "Element text is: ${element.text}")
                        // Elements shorter than 13 characters are neither labeled nor checked. A
                        // longer element counts only if its display rectangle lies wholly inside
                        // the target frame.
                        if (element.text.length >= 13) {
                            if (targetRect.contains(elementToRect(element))) {
                                // Added before validation, so on a match the earlier non-matching
                                // candidates are also in the list, but that branch never draws
                                // them.
                                rectsToDraw += element

                                val vin = elementToVin(element)
                                if (isValidVIN(vin)) {
                                    Log.d(TAG, "Found a valid VIN: $vin. Stopping rendering and moving to confirmation sheet")
                                    highlightedElement = element
                                    break
                                }
                            }
                        }
                    }
                }
            }

            if (highlightedElement != null) {
                if (renderBackgroundOnMatch) {
                    // Optionally paints the captured frame under the dimming, mapped with the base
                    // class's transformationMatrix, so the screen shows the image the VIN was read
                    // from.
                    canvas.drawBitmap(lastImage, transformationMatrix, null)
                }

                val rect = elementToRect(highlightedElement)
                // Four bands cover the overlay above, below, left and right of the match, leaving
                // the match itself undimmed. The side bands span only the match's height, so no
                // area is dimmed twice.
                val topBackgroundRect = RectF(0f, 0f, overlay.getWidth().toFloat(), rect.top)
                val bottomBackgroundRect = RectF(0f, rect.bottom, overlay.getWidth().toFloat(), overlay.getHeight().toFloat())
                val leftBackgroundRect = RectF(0f, rect.top, rect.left, rect.bottom)
                val rightBackgroundRect = RectF(rect.right, rect.top, overlay.getWidth().toFloat(), rect.bottom)
                canvas.drawRect(topBackgroundRect, backgroundPaint)
                canvas.drawRect(rightBackgroundRect, backgroundPaint)
                canvas.drawRect(bottomBackgroundRect, backgroundPaint)
                canvas.drawRect(leftBackgroundRect, backgroundPaint)

                // Reached on every draw that finds a match, so the listener may receive the same
                // VIN on more than one redraw.
                scanListener.onTextFound(elementToVin(highlightedElement))

            } else {
                for (element in rectsToDraw) {
                    val vin = elementToVin(element)

                    val rect = elementToRect(element)
                    // Raises the box top by TEXT_SIZE + GAP (74 px) to make room for a label above
                    // the element. The label's size is then fitted to the box width.
                    rect.top = rect.top - TEXT_SIZE - GAP
                    setTextSizeForWidth(textPaint, rect.width(), vin)

                    canvas.drawRect(rect, rectPaint)
                    // The baseline sits one text height below the raised top, so the label falls
                    // inside the added strip.
                    canvas.drawText(vin, rect.left, rect.top + textPaint.textSize, textPaint)
                }

                canvas.drawRoundRect(targetRect, 50f, 50f, targetPaint)
                }
        } catch (t: Throwable) {
            // Any failure while drawing is printed and swallowed, so the rest of the frame is
            // simply not drawn.
            t.printStackTrace()
        }
    }

    /**
     * The text shown and reported for an element is parseVIN's output, not the raw recognized
     * text.
     */
    fun elementToVin(element: Text.Element): String {
        return parseVIN(element.text)
    }

    /**
     * Maps the element's bounding box from image to overlay coordinates. Left and right are
     * re-sorted so that left stays at most right even if translateX reverses their order. Top and
     * bottom are translated without re-sorting.
     */
    fun elementToRect(match: Text.Element): RectF {
        var rect = RectF(match.boundingBox)

        // Adjust location coordinates for display, first rotating them as necessary.
        val translatedLeft = translateX(rect.left)
        val translatedRight = translateX(rect.right)
        rect.left = Math.min(translatedLeft, translatedRight)
        rect.right = Math.max(translatedLeft, translatedRight)
        rect.top = translateY(rect.top)
        rect.bottom = translateY(rect.bottom)

        return rect
    }

    companion object {
        private const val TAG = "TextGraphic"
        private const val TEXT_SIZE = 54.0f
        private const val GAP = 20
        private const val MARKER_COLOR = Color.BLACK
        /**
         * 76 of 255 is about 30% opacity. BACKGROUND_ALPHA uses the same value.
         */
        private const val MARKER_ALPHA = 76

        private const val BACKGROUND_ALPHA = 76

        private const val TEXT_COLOR = Color.WHITE

        /**
         * Scales the text size linearly so the text spans desiredWidth. Measured at size 54, a
         * text 300 px wide with desiredWidth 150 gets 54 * 150 / 300 = 27.
         */
        private fun setTextSizeForWidth(paint: Paint, desiredWidth: Float, text: String) {
            // Pick a reasonably large value for the test.
            val testTextSize = 54f
            paint.textSize = testTextSize
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val desiredTextSize = testTextSize * desiredWidth / bounds.width()
            // Set the paint for that size.
            paint.textSize = desiredTextSize
        }
    }
}
