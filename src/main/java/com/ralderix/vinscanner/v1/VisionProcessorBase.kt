/*
 * Drives detection for each camera frame. processImageProxy converts a CameraX frame to a bitmap
 * and passes it to the subclass's detectInImage. It then attaches listeners that run through a
 * main-thread executor to record latency, rebuild the overlay, and call the subclass's onSuccess
 * or onFailure. A timer counts the frames finished in each second, and latency totals cover at
 * most 500 runs for debug logging. Each ImageProxy is closed only once its detection task
 * completes. stop ends processing by shutting down the executor, setting isShutdown, resetting the
 * stats and cancelling the timer.
 */
package com.ralderix.vinscanner.v1

import android.app.ActivityManager
import android.app.ActivityManager.MemoryInfo
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import com.ralderix.vinscanner.CameraImageGraphic
import com.ralderix.vinscanner.Constants
import com.ralderix.vinscanner.GraphicOverlay
import com.ralderix.vinscanner.ITask
import com.ralderix.vinscanner.ITaskResult
import com.ralderix.vinscanner.PreferenceUtils
import com.ralderix.vinscanner.ScopedExecutor
import com.ralderix.vinscanner.VisionImageProcessor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min

/** Base class for camera frame processors. */
abstract class VisionProcessorBase<T>(context: Context) : VisionImageProcessor {

  companion object {
    private const val TAG = "VisionProcessorBase"
    /**
     * Shared log tag that subclasses use unqualified for their manual-testing logs.
     */
    const val MANUAL_TESTING_LOG = "LogTagForTest"
  }

  private var activityManager: ActivityManager =
    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  private val fpsTimer = Timer()

  private var isShutdown = false

  private var frameProcessedInOneSecondInterval = 0
  private var framesPerSecond = 0

  // To keep the latest images and its metadata.
  private var latestImage: ByteBuffer? = null


  /**
   * Latency stats since the last reset; the minimums start at Long.MAX_VALUE so that the first
   * sample always becomes the minimum.
   */
  private var numRuns = 0
  private var totalFrameMs = 0L
  private var maxFrameMs = 0L
  private var minFrameMs = Long.MAX_VALUE
  private var totalDetectorMs = 0L
  private var maxDetectorMs = 0L
  private var minDetectorMs = Long.MAX_VALUE

  private var lastProcessed = System.currentTimeMillis()


  init {
    // Every 1000 ms, starting at once, the frame count for the past second is copied into
    // framesPerSecond and the counter is reset. This runs on the Timer's own thread, while the
    // counter is incremented by the success listener on the main-thread executor.
    fpsTimer.scheduleAtFixedRate(
      object : TimerTask() {
        override fun run() {
          framesPerSecond = frameProcessedInOneSecondInterval
          frameProcessedInOneSecondInterval = 0
        }
      },
      0,
      1000
    )
  }



  /**
   * Both the success and failure listeners run through this, so overlay and stats updates happen
   * on the main thread.
   */
  private val executor = ScopedExecutor(TaskExecutors.MAIN_THREAD)


  /**
   * Copies all remaining Y bytes followed by the third plane's bytes into one array, which is read
   * as NV21. It wraps that array in a YuvImage of the frame's size, compresses it to JPEG at
   * quality 50, and decodes the JPEG back into a Bitmap.
   */
  fun toBitmap(image: ImageProxy): Bitmap {
    val planes: Array<out ImageProxy.PlaneProxy> = image.planes
    val yBuffer: ByteBuffer = planes[0].buffer
    val vuBuffer: ByteBuffer = planes[2].buffer

    // Sizes are read before the copies, because the relative get calls advance the buffer
    // positions and would leave remaining() at zero.
    val ySize = yBuffer.remaining()
    val vuSize = vuBuffer.remaining()
    val nv21 = ByteArray(ySize + vuSize)


    yBuffer.get(nv21, 0, ySize)
    vuBuffer.get(nv21, ySize, vuSize)

    val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
    val out = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)

    val imageBytes = out.toByteArray()
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
  }

  override fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay) {

    val frameStartMs = SystemClock.elapsedRealtime()

    // After stop, incoming frames are dropped here before any conversion or detection.
    if (isShutdown) {
      return
    }


    // -----------------Mock Region Of Interest----------------------------------------
    val orientation = graphicOverlay.context.resources.configuration.orientation
    val w = graphicOverlay.imageWidth
    val h = graphicOverlay.imageHeight
    val mLandscape =
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        1
      } else {
        0
      }

    val mWRatio = if (mLandscape == 1) {
        0.65f
      } else {
        .85f
      }
    val mHRatio = if (mLandscape == 1) {
        0.30F
      } else {
        0.20F
      }

    // Example in portrait with a 1000 x 2000 image: mW = 850 and mH = 400, so the X offset is 500
    // - 425 = 75 and the Y offset is 1000 - 200 = 800. That gives cropRect (75, 800, 925, 1200), a
    // box centred in the image.
    val mW = w * mWRatio
    val mH = h * mHRatio

    // Left, Right offset
    val mTranslateXOffset = ((w / 2) - mW / 2).toInt()
    val mTranslateYOffset = ((h / 2) - mH / 2).toInt()


    val cropRect =
      Rect(
        mTranslateXOffset, mTranslateYOffset, w - mTranslateXOffset, h - mTranslateYOffset
      )


    // Top, Left
    val regionOfInterest = RectF(
      (1f - mWRatio),
      (1f - mHRatio),
      mWRatio,
      mHRatio
    )
  // -----------------Mock Region Of Interest----------------------------------------

  	/**
	*
     	* The frame is only converted to a bitmap when the live viewport is disabled
	*
	*/
	
    val originalImage = if(!PreferenceUtils.isCameraLiveViewportEnabled(graphicOverlay.context)) toBitmap(image) else null

    // The frame's rotation is passed along so ML Kit can interpret the bitmap in its upright
    // orientation.
    val input = InputImage.fromBitmap(originalImage!!, image.imageInfo.rotationDegrees)
     /**
     	* A non-null bitmap is drawn in graphicOverlay as the camera view by [CameraImageGraphic]
     	*/
      requestDetectInImage(
        input, graphicOverlay, originalImage, regionOfInterest, true, frameStartMs)
          .addOnCompleteListener {
            // Runs on completion, so the frame is released whether detection succeeded or failed.
            image.close()
          }
  }

  private fun requestDetectInImage(
    image: InputImage,
    graphicOverlay: GraphicOverlay,
    originalCameraImage: Bitmap?,
    regionOfInterest: RectF,
    shouldShowFps: Boolean,
    frameStartMs: Long
  ): ITask {
    return setUpListener(
      detectInImage(image, originalCameraImage, regionOfInterest), graphicOverlay, originalCameraImage, shouldShowFps, frameStartMs
    )
  }

  private fun setUpListener(
    task: ITask, graphicOverlay: GraphicOverlay, originalCameraImage: Bitmap?, shouldShowFps: Boolean, frameStartMs: Long
  ): ITask {
    // Taken after detectInImage has returned, so detector latency excludes the bitmap conversion
    // that frame latency includes.
    val detectorStartMs = SystemClock.elapsedRealtime()
    return task
      .addOnSuccessListener(
        executor,
        { results: ITaskResult? ->
          val endMs = SystemClock.elapsedRealtime()
          val currentFrameLatencyMs = endMs - frameStartMs
          val currentDetectorLatencyMs = endMs - detectorStartMs
          // Stats are reset before the 501st sample, so the averages cover at most 500 runs. After
          // a reset, numRuns becomes 1 and each average equals that single latency.
          if (numRuns >= 500) {
            resetLatencyStats()
          }
          numRuns++
          frameProcessedInOneSecondInterval++
          totalFrameMs += currentFrameLatencyMs
          maxFrameMs = max(currentFrameLatencyMs, maxFrameMs)
          minFrameMs = min(currentFrameLatencyMs, minFrameMs)
          totalDetectorMs += currentDetectorLatencyMs
          maxDetectorMs = max(currentDetectorLatencyMs, maxDetectorMs)
          minDetectorMs = min(currentDetectorLatencyMs, minDetectorMs)

          // Only log inference info once per second. When frameProcessedInOneSecondInterval is
          // equal to 1, it means this is the first frame processed during the current second.
          if (frameProcessedInOneSecondInterval == 1) {
            if (Constants.DEBUG) {
              Log.d(TAG, "Num of Runs: $numRuns")
              // Averages use integer division, so a total of 1999 ms over 500 runs logs as 3.
              Log.d(
                TAG,
                "Frame latency: max=" + maxFrameMs +
                        ", min=" + minFrameMs +
                        ", avg=" + totalFrameMs / numRuns
              )
              Log.d(
                TAG,
                "Detector latency: max=" + maxDetectorMs +
                        ", min=" + minDetectorMs +
                        ", avg=" + totalDetectorMs / numRuns
              )
              val mi = MemoryInfo()
              activityManager.getMemoryInfo(mi)
              // 0x100000 is 1,048,576 bytes, so 3,221,225,472 available bytes log as 3072 MB.
              val availableMegs = mi.availMem / 0x100000L
              Log.d(TAG, "Memory available in system: $availableMegs MB")
            }
          }

          // Clearing first removes the previous frame's graphics. The camera bitmap is then added
          // before the subclass adds its own graphics in onSuccess.
          graphicOverlay.clear()
          if (originalCameraImage != null) {
            graphicOverlay.add(CameraImageGraphic(graphicOverlay, originalCameraImage))
          }
          this@VisionProcessorBase.onSuccess(results!!, graphicOverlay)

          graphicOverlay.postInvalidate()
        })
      .addOnFailureListener(
        executor,
        { e: Exception ->
          graphicOverlay.clear()
          graphicOverlay.postInvalidate()
          val error = "Failed to process. Error: " + e.localizedMessage
          // The toast shows the localized message and the cause on separate lines, once trimIndent
          // has stripped the shared indentation.
          Toast.makeText(
            graphicOverlay.context,
            """
                  $error
                  Cause: ${e.cause}
                    """.trimIndent(), Toast.LENGTH_SHORT
          )
            .show()
          Log.d(TAG, error)
          e.printStackTrace()
          this@VisionProcessorBase.onFailure(e)
        }
      )
  }


  override fun stop() {
    // The executor is shut down before isShutdown is set, and the cancelled Timer cannot be used
    // to schedule new tasks afterwards.
    executor.shutdown()
    isShutdown = true
    resetLatencyStats()
    fpsTimer.cancel()
  }



  // ---------------------------------------------------------
  private fun cropImage(bitmap: Bitmap, cropRect: Rect): Bitmap {
    // Cuts cropRect out of bitmap, round-trips the piece through JPEG at quality 100, and returns
    // the decoded copy. cropRect must lie inside bitmap, or createBitmap throws
    // IllegalArgumentException.
    var cropBitmap = Bitmap.createBitmap(
      bitmap,
      cropRect.left,
      cropRect.top,
      cropRect.width(),
      cropRect.height()
    )

    val stream = ByteArrayOutputStream()
    cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    val image: ByteArray = stream.toByteArray()
    cropBitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
    return cropBitmap
  }

  private fun resetLatencyStats() {
    numRuns = 0
    totalFrameMs = 0
    maxFrameMs = 0
    minFrameMs = java.lang.Long.MAX_VALUE
    totalDetectorMs = 0
    maxDetectorMs = 0
    minDetectorMs = java.lang.Long.MAX_VALUE
  }

  /**
   * Called once per frame with the converted bitmap. Its task's result is passed to onSuccess on
   * the main-thread executor.
   */
  protected abstract fun detectInImage(
    image: InputImage,
    originalCameraImage: Bitmap?,
    regionOfInterest: RectF
  ): ITask

  protected abstract fun onSuccess(
    result: ITaskResult, graphicOverlay: GraphicOverlay
  )

  /**
   * Called after the base listener has cleared the overlay and shown the error toast.
   */
  protected abstract fun onFailure(e: Exception)
}
