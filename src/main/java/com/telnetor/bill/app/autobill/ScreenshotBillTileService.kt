/*
 * Quick Settings tile that starts the screenshot flow by launching
 * ScreenshotTileTrampolineActivity and collapsing the panel. A companion flag blocks repeated taps
 * until it is cleared by notifyFinished, by a failed launch, or by an 8-second timer on the main
 * handler. The tile is marked active whenever it is shown or tapped.
 */
package com.telnetor.bill.app.autobill

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

class ScreenshotBillTileService : TileService() {

  companion object {
    private const val TAG = "SS_TILE"
    @Volatile private var isRunning = false

    fun notifyFinished() {
      isRunning = false
    }
  }

  private val main = Handler(Looper.getMainLooper())

  override fun onClick() {
    super.onClick()

    Log.d(TAG, "Tile clicked")
    // The refresh runs before the busy check, so even an ignored tap re-marks the tile active.
    updateTileActive()

    if (isRunning) {
      Log.d(TAG, "capture already running, ignore click")
      return
    }
    isRunning = true

    try {
      val intent = Intent(this, ScreenshotTileTrampolineActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }

      Log.d(TAG, "start collapse + trampoline activity")
      // From API 34 the PendingIntent overload is used; request code 1001 with FLAG_UPDATE_CURRENT
      // reuses one PendingIntent and replaces its contents on each tap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val pi = PendingIntent.getActivity(
          this,
          1001,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        startActivityAndCollapse(pi)
      } else {
        startActivityAndCollapse(intent)
      }
    } catch (t: Throwable) {
      Log.e(TAG, "start trampoline error", t)
      isRunning = false
    }

    // 兜底释放
    main.removeCallbacksAndMessages(TAG)
    // Earlier timers (posted with the TAG token) are removed just before this, so only the latest
    // tap's 8000 ms fallback can reset the flag; the queued tile refresh stays.
    main.postAtTime({
      if (isRunning) {
        Log.d(TAG, "reset running state by timeout fallback")
        isRunning = false
      }
    }, TAG, SystemClock.uptimeMillis() + 8000)
  }

  override fun onStartListening() {
    super.onStartListening()
    updateTileActive()
  }

  private fun updateTileActive() {
    main.post {
      // qsTile can be null when the tile is not bound; the update is then skipped.
      val tile = qsTile ?: return@post
      // 置为 STATE_ACTIVE 并刷新
      tile.state = Tile.STATE_ACTIVE
      tile.updateTile()
    }
  }
}
