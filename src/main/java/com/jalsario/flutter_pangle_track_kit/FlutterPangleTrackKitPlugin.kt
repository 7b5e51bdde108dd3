/*
 * Exposes the conversion-tracking wrapper to Dart over the "flutter_pangle_track_kit" method
 * channel. Attaching to the engine stores the application context and registers this handler. The
 * activity callbacks keep the activity field current so that initSDK can pass it on. Each known
 * call reads its arguments, filling in defaults for missing ones, forwards them to
 * BDConvertManager and replies success(null). Unknown method names get notImplemented.
 */
package com.jalsario.flutter_pangle_track_kit

import android.app.Activity
import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterPangleTrackKitPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine; reading it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private var context: Context? = null
  /**
   * Non-null only while an activity is bound, so an initSDK call made before attachment or during
   * a configuration change takes BDConvertManager's Application path.
   */
  private var activity: Activity? = null

  /**
   * Accepts any Number because the channel can deliver whole numbers as Integer or Long; for
   * example, a Long 3 becomes 3, while a missing key or a non-number such as a String yields def.
   */
  private fun MethodCall.intArg(key: String, def: Int = 0): Int =
    (argument<Any>(key) as? Number)?.toInt() ?: def

  private fun MethodCall.longArg(key: String, def: Long = 0L): Long =
    (argument<Any>(key) as? Number)?.toLong() ?: def

  private fun MethodCall.doubleArg(key: String, def: Double = 0.0): Double =
    (argument<Any>(key) as? Number)?.toDouble() ?: def

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_pangle_track_kit")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "initSDK" -> {
        // A missing flag defaults to true, so launch events are sent automatically unless Dart
        // passes false.
        val auto = call.argument<Boolean>("autoSendLaunchEvent") ?: true
        BDConvertManager.init(context, activity, auto)
        result.success(null)
      }
      "sendLaunchEvent" -> {
        BDConvertManager.sendLaunchEvent(context)
        result.success(null)
      }
      "reportRegister" -> {
        val method = call.argument<String>("method") ?: ""
        val success = call.argument<Boolean>("success") ?: false
        BDConvertManager.reportRegister(method, success)
        result.success(null)
      }
      "reportPurchase" -> {
        val type = call.argument<String>("productType") ?: ""
        val name = call.argument<String>("productName") ?: ""
        val id = call.argument<String>("productId") ?: ""
        val qty = call.intArg("quantity", 0)
        val pay = call.argument<String>("payMethod") ?: ""
        // A missing currency defaults to "¥", while the other missing strings become empty.
        val cur = call.argument<String>("currency") ?: "¥"
        val ok = call.argument<Boolean>("success") ?: false
        val amount = call.intArg("amount", 0)
        BDConvertManager.reportPurchase(type, name, id, qty, pay, cur, ok, amount)
        result.success(null)
      }
      "reportCustomEvent" -> {
        val event = call.argument<String>("event") ?: ""
        // Absent params still produce the event, with an empty JSON object.
        val params = call.argument<Map<String, Any?>>("params") ?: emptyMap()
        BDConvertManager.reportCustomEvent(event, params)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clears the handler so that calls arriving after the engine detaches are no longer routed
    // here.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
