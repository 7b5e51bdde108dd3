/*
 * Runs one screen-capture detection pass inside a foreground service of media-projection type.
 * Callers use start, which passes a source label as an intent extra. onCreate posts the ongoing
 * notification before any work, then onStartCommand runs ScreenshotBillFlow.detectOnce with that
 * label. A process-wide atomic flag stops two passes from overlapping. A thrown error is reported
 * to Flutter as a screenshot_bill_failed event, and the service schedules its own stop 1.5 s after
 * each pass.
 */
package com.telnetor.bill.app.autobill

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.telnetor.bill.app.FlutterBridge

import java.util.concurrent.atomic.AtomicBoolean

class ScreenCaptureForegroundService : Service() {

  companion object {
    private const val TAG = "SS_FGS"
    private const val CH_ID = "screen_capture_fgs"
    private const val CH_NAME = "截图记账服务"
    private const val NOTI_ID = 44001
    private const val EXTRA_SOURCE = "source"

    /**
     * Lives in the companion, so it is shared by every instance in the process; it is true only
     * while detectOnce runs.
     */
    private val running = AtomicBoolean(false)

    fun start(ctx: Context, source: String) {
      val app = ctx.applicationContext
      val it = Intent(app, ScreenCaptureForegroundService::class.java)
      it.putExtra(EXTRA_SOURCE, source)
      // Uses the application context so the launch does not depend on the caller's lifetime;
      // startForegroundService obliges the service to call startForeground soon, which onCreate
      // does.
      ContextCompat.startForegroundService(app, it)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ensureChannel()
    val noti = buildNoti("截图记账运行中")

    // ✅ API 29+ 必须用这个重载
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTI_ID,
        noti,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      )
    } else {
      // 兜底
      startForeground(NOTI_ID, noti)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or a missing extra is logged and reported as unknown.
    val source = intent?.getStringExtra(EXTRA_SOURCE) ?: "unknown"
    Log.d(TAG, "onStartCommand source=$source hasPerm=${ScreenCaptureStore.hasPermission()}")

    // The flag is claimed atomically; a start that loses the race runs no detection and only asks
    // the service to stop.
    if (!running.compareAndSet(false, true)) {
      // 已在运行检测 -> 直接自杀
      stopSelf()
      return START_NOT_STICKY
    }

    try {
      ScreenshotBillFlow.detectOnce(applicationContext, source)
    } catch (t: Throwable) {
      Log.e(TAG, "detectOnce crash", t)
      FlutterBridge.emitEvent(
        mapOf(
          "type" to "screenshot_bill_failed",
          "source" to source,
          "reason" to "fgs_crash"
        )
      )
    } finally {
      // The flag is released before the delayed stop, so a new start arriving within the 1500 ms
      // can begin another pass.
      running.set(false)
      // 延迟停止
      Handler(Looper.getMainLooper()).postDelayed({ stopSelf() }, 1500)
    }

    return START_NOT_STICKY
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(CH_ID) == null) {
        val ch = NotificationChannel(CH_ID, CH_NAME, NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
      }
    }
  }

  private fun buildNoti(content: String): Notification {
    return NotificationCompat.Builder(this, CH_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("甜心记账")
      .setContentText(content)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }
}
