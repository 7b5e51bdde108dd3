/*
 * Short hop between the Quick Settings tile and the capture service. 250 ms after creation it
 * starts ScreenCaptureForegroundService with source qs_tile, then finishes with no transition
 * animation. If starting the service throws, it calls notifyFinished so the tile accepts taps
 * again.
 */
package com.telnetor.bill.app.autobill

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

class ScreenshotTileTrampolineActivity : Activity() {

  companion object {
    private const val TAG = "SS_TILE_JUMP"
  }

  private val main = Handler(Looper.getMainLooper())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.d(TAG, "trampoline activity created")

    // 稍后拉起前台 service，随后关闭自身
    main.postDelayed({
      try {
        Log.d(TAG, "starting ScreenCaptureForegroundService after collapse")
        ScreenCaptureForegroundService.start(applicationContext, source = "qs_tile")
      } catch (t: Throwable) {
        Log.e(TAG, "start capture error", t)
        ScreenshotBillTileService.notifyFinished()
      } finally {
        finish()
        overridePendingTransition(0, 0)
      }
    }, 250)
  }

  override fun onResume() {
    super.onResume()
    // 禁止动画
    overridePendingTransition(0, 0)
  }
}
