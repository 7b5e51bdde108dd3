/*
 * Shows a draggable 44 dp button as a system overlay window, kept alive by a minimum-priority
 * foreground notification. Tapping the button runs ScreenshotBillFlow.detectOnce with source
 * floating_button. onCreate starts the notification first, then builds the button, attaches
 * FloatingDragTouchListener and adds the view to the WindowManager; onDestroy removes it. The
 * touch listener moves the window by editing the shared LayoutParams and decides whether a gesture
 * counts as a tap, so clicks reach the button only through performClick.
 */
package com.telnetor.bill.app.autobill

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.app.NotificationCompat

import com.telnetor.bill.app.R

class ScreenshotFloatingService : Service() {

  companion object {
    private const val CHANNEL_ID = "screenshot_floating"
    private const val CHANNEL_NAME = "截图记账悬浮按钮"
    private const val NOTI_ID = 8801
    /**
     * Set true only after addView returns, and false in onDestroy.
     */
    @Volatile var isRunning = false
  }

  private var wm: WindowManager? = null
  private var view: View? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    startAsForeground()

    wm = getSystemService(WINDOW_SERVICE) as WindowManager

    val size = dp(44)

    val btn = ImageView(this).apply {
      setImageResource(R.drawable.ic_screenshot_float)
      scaleType = ImageView.ScaleType.FIT_XY
      isClickable = true
      isFocusable = true
      // 用系统水波纹
      val tv = obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
      foreground = tv.getDrawable(0)
      tv.recycle()
      setOnClickListener { ScreenshotBillFlow.detectOnce(this@ScreenshotFloatingService, "floating_button") }
    }

    val lp = WindowManager.LayoutParams(
      size,
      size,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        WindowManager.LayoutParams.TYPE_PHONE
      },
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      // With END gravity, x is measured from the right edge, so the button starts 16 dp in from
      // the right and vertically centred at y = 0.
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      x = dp(16)
      y = 0
    }

    // 拖动
    btn.setOnTouchListener(FloatingDragTouchListener(lp))

    view = btn
    wm?.addView(btn, lp)
    isRunning = true
  }

  override fun onDestroy() {
    super.onDestroy()
    try {
      // removeView throws if the view is not attached; the error is swallowed so the fields are
      // still cleared.
      if (view != null && wm != null) wm?.removeView(view)
    } catch (_: Throwable) {}
    view = null
    wm = null
    isRunning = false
  }

  /**
   * Converts dp to pixels, truncating: 44 dp at density 2.75 gives 121 px.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  private fun startAsForeground() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)!!
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        val ch = NotificationChannel(
          CHANNEL_ID,
          CHANNEL_NAME,
          NotificationManager.IMPORTANCE_MIN
        )
        nm.createNotificationChannel(ch)
      }
    }

    val noti: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("截图记账悬浮按钮运行中")
      .setContentText("点击悬浮按钮即可截图记账")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .build()

    startForeground(NOTI_ID, noti)
  }

  // ====== 拖动 + 点击水波纹 ======
  private inner class FloatingDragTouchListener(
    private val lp: WindowManager.LayoutParams
  ) : View.OnTouchListener {

    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var moved = false

    /**
     * The slop is in dp and is converted with dp() on every check; at density 3, moving more than
     * 6 px on either axis marks the gesture as a drag.
     */
    private val touchSlop = 2 // dp

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          moved = false
          downX = e.rawX
          downY = e.rawY
          startX = lp.x
          startY = lp.y
          v.isPressed = true
          v.drawableHotspotChanged(e.x, e.y) // 关键：让系统水波纹随触点走
          return true
        }

        MotionEvent.ACTION_MOVE -> {
          val dx = (e.rawX - downX).toInt()
          val dy = (e.rawY - downY).toInt()
          if (kotlin.math.abs(dx) > dp(touchSlop) || kotlin.math.abs(dy) > dp(touchSlop)) {
            moved = true
          }

          v.drawableHotspotChanged(e.x, e.y)

          // gravity 含 END：x 从右向左增长，所以用 startX - dx
          lp.x = startX - dx
          lp.y = startY + dy

          try {
            wm?.updateViewLayout(view, lp)
          } catch (_: Throwable) {}
          return true
        }

        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          v.isPressed = false
          // Only an UP with no drag beyond the slop counts as a click. CANCEL and drags just clear
          // the pressed state, and the window has already followed the finger.
          if (e.actionMasked == MotionEvent.ACTION_UP && !moved) {
            v.performClick()
          }
          return true
        }
      }
      return false
    }
  }
}
