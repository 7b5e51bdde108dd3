package com.telnetor.bill.app.autobill

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * One screen capture and one text reading. onText is called once, with "" when there is no grant,
 * no frame, or the reading fails.
 */
object BillOcrPipeline {
  private const val TAG = "SS_OCR"

  fun captureAndOcrOnce(ctx: Context, onText: (String) -> Unit) {
    // getProjection consumes the grant, so the next detection asks for it again.
    val projection = ScreenCaptureStore.getProjection(ctx)
    if (projection == null) {
      Log.w(TAG, "no projection")
      onText("")
      return
    }

    val dm = ctx.resources.displayMetrics
    val width = dm.widthPixels
    val height = dm.heightPixels
    val main = Handler(Looper.getMainLooper())
    val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    var display: VirtualDisplay? = null

    fun release() {
      display?.release()
      reader.close()
      projection.stop()
    }

    // From Android 14 a callback must be registered before the capture starts.
    projection.registerCallback(object : MediaProjection.Callback() {
      override fun onStop() {
        Log.d(TAG, "projection stopped")
      }
    }, main)

    reader.setOnImageAvailableListener({ r ->
      // Only the first frame is read: the listener is removed before anything else.
      r.setOnImageAvailableListener(null, null)
      // acquireNextImage, not acquireLatestImage, which never returns under Robolectric's native
      // ImageReader.
      val bitmap = try {
        r.acquireNextImage()?.use { image ->
          val plane = image.planes[0]
          // The row may be padded, so the bitmap is rowStride / pixelStride wide and then cropped.
          val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
          padded.copyPixelsFromBuffer(plane.buffer)
          Bitmap.createBitmap(padded, 0, 0, width, height)
        }
      } catch (t: Throwable) {
        Log.e(TAG, "read frame failed", t)
        null
      }
      release()

      if (bitmap == null) {
        Log.w(TAG, "no frame")
        onText("")
        return@setOnImageAvailableListener
      }
      recognize(bitmap, onText)
    }, main)

    try {
      display = projection.createVirtualDisplay(
        "screenshot_bill", width, height, dm.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, main
      )
    } catch (t: Throwable) {
      Log.e(TAG, "createVirtualDisplay failed", t)
      release()
      onText("")
    }
  }

  private fun recognize(bitmap: Bitmap, onText: (String) -> Unit) {
    val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    recognizer.process(InputImage.fromBitmap(bitmap, 0))
      .addOnSuccessListener { onText(it.text) }
      .addOnFailureListener {
        Log.e(TAG, "text recognition failed", it)
        onText("")
      }
  }
}
