package com.telnetor.bill.app.autobill.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telnetor.bill.app.AutoBillPlugin

/**
 * Card shown over other apps at the top of the screen, for an auto-recorded bill or for the
 * over-limit notice (payload type "over_limit"). A tap closes it and hands the payload's action to
 * the caller; an upward swipe, seen by the wrapping [TouchView], only closes it. Only one card is
 * shown at a time: a new one replaces it.
 */
object AutoBillFloatingCard {

  private var wm: WindowManager? = null
  private var card: View? = null

  /**
   * Returns false when the window cannot be added, e.g. without overlay permission.
   */
  fun show(ctx: Context, args: Map<*, *>, onAction: (String) -> Unit): Boolean {
    val app = ctx.applicationContext
    dismiss()

    val overLimit = args["type"] == "over_limit"
    val action = if (overLimit) {
      (args["action"] as? String).orEmpty()
    } else {
      // Blank defaults to openBillDetail, as the system notification does.
      (args["action"] as? String).orEmpty().ifBlank { "openBillDetail" }
    }

    val content = LinearLayout(app).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(app, 16), dp(app, 12), dp(app, 16), dp(app, 12))
      background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dp(app, 12).toFloat()
      }
      elevation = dp(app, 4).toFloat()
      isClickable = true
    }
    if (overLimit) addOverLimitViews(app, content, args) else addBillViews(app, content, args)

    val root = TouchView(app).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(app, 12), dp(app, 8), dp(app, 12), dp(app, 8))
      addView(content, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ))
    }
    // TouchView watches the gesture over the card's body: a swipe up closes the card, and the
    // removal drops the click the body would post for that gesture.
    root.setCallBack { dismiss() }
    content.setOnClickListener {
      dismiss()
      onAction(action)
    }

    val lp = WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
      },
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP
    }

    val w = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return try {
      w.addView(root, lp)
      wm = w
      card = root
      true
    } catch (_: Exception) {
      false
    }
  }

  private fun dismiss() {
    val v = card ?: return
    try {
      wm?.removeView(v)
    } catch (_: Exception) {}
    card = null
    wm = null
  }

  private fun addBillViews(app: Context, content: LinearLayout, args: Map<*, *>) {
    // Same wording as the "已自动记账" system notification.
    val text = AutoBillPlugin.billNoticeText(args)
    content.addView(titleView(app, "已自动记账："))
    content.addView(textView(app, text))
  }

  private fun addOverLimitViews(app: Context, content: LinearLayout, args: Map<*, *>) {
    // The banner is a Flutter asset, packaged under flutter_assets/; left out when it cannot be
    // loaded.
    val banner = (args["bannerAsset"] as? String)?.let { path ->
      try {
        app.assets.open("flutter_assets/$path").use { BitmapFactory.decodeStream(it) }
      } catch (_: Exception) {
        null
      }
    }
    if (banner != null) {
      content.addView(ImageView(app).apply {
        setImageBitmap(banner)
        adjustViewBounds = true
      }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ))
    }
    content.addView(titleView(app, args["title"]?.toString().orEmpty()))
    content.addView(textView(app, args["desc"]?.toString().orEmpty()))
    content.addView(TextView(app).apply {
      text = args["cta"]?.toString().orEmpty()
      setTextColor(Color.WHITE)
      textSize = 14f
      gravity = Gravity.CENTER
      setPadding(dp(app, 16), dp(app, 6), dp(app, 16), dp(app, 6))
      background = GradientDrawable().apply {
        setColor(Color.rgb(0xFF, 0x6B, 0x81))
        cornerRadius = dp(app, 16).toFloat()
      }
    }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.END
      topMargin = dp(app, 8)
    })
  }

  private fun titleView(app: Context, s: String) = TextView(app).apply {
    text = s
    setTextColor(Color.BLACK)
    textSize = 15f
    setTypeface(typeface, Typeface.BOLD)
  }

  private fun textView(app: Context, s: String) = TextView(app).apply {
    text = s
    setTextColor(Color.DKGRAY)
    textSize = 13f
    setPadding(0, dp(app, 4), 0, 0)
  }

  private fun dp(app: Context, v: Int): Int = (v * app.resources.displayMetrics.density).toInt()
}
