package com.telnetor.bill.app.autobill

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's screen for the tests: [page] is what it shows. A granted capture (RESULT_OK) gives
 * a MediaProjection whose virtual display draws the page onto the capture surface.
 */
object DeviceScreen {
  var page: List<String> = emptyList()

  /** Dart for the started app, listening to the auto-bill events and answering its calls. */
  fun dartOf(act: MainActivity): DartPlayer {
    return DartPlayer(act.flutterEngine!!).apply {
      listen("com.telnetor.bill/auto_bill/events")
      answer("com.telnetor.bill/auto_bill")
    }
  }

  /** Runs the main looper until the detection has ended in addBill or in bill_not_found. */
  fun awaitResult(dart: DartPlayer) {
    val end = System.currentTimeMillis() + 30_000
    while (dart.invokes.none { it.second.method == "addBill" } && dart.eventsOfType("screenshot_bill_not_found").isEmpty()) {
      check(System.currentTimeMillis() < end) { "no detection result; events ${dart.events}" }
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Implements(MediaProjectionManager::class)
  class ShadowProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
      if (resultCode == Activity.RESULT_OK) {
        MediaProjection(RuntimeEnvironment.getApplication(), object : IMediaProjection.Default() {})
      } else null
  }

  @Implements(MediaProjection::class)
  class ShadowProjection {
    @Implementation
    fun createVirtualDisplay(
      name: String, width: Int, height: Int, dpi: Int, flags: Int,
      surface: Surface, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
      val canvas = surface.lockHardwareCanvas()
      canvas.drawColor(Color.WHITE)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 22f }
      page.forEachIndexed { i, line -> canvas.drawText(line, 12f, 40f + 36f * i, paint) }
      surface.unlockCanvasAndPost(canvas)
      val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
      return dm.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler)
    }
  }
}
