/*
 * Connects the Flutter method channel "flutter_magnet_kit" to MagnetSdk. onAttachedToEngine stores
 * the application context and registers this object as the handler. onMethodCall then reads each
 * call's arguments, fills in defaults for missing ones and forwards them to the matching MagnetSdk
 * function. Each SDK call runs on the main thread through runOnMain together with its
 * result.success(null), so Dart sees completion only after the SDK call returns. MagnetSdk
 * configures TurboAgent only inside init, so "init" is expected to arrive before the report
 * methods.
 */
package com.jalsario.flutter_magnet_kit

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterMagnetKitPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var appContext: Context
  private var activity: Activity? = null
  /**
   * Bound to the main looper so runOnMain can move work off whatever thread delivered the call.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "flutter_magnet_kit")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "init" -> {
        // A missing appId becomes an empty string instead of failing the call.
        val appId: String = call.argument("appId") ?: ""
        // These may stay null. MagnetSdk turns a null name or channel into an empty string and
        // skips the OAID proxy when oaid is null or blank.
        val appName: String? = call.argument("appName")
        val appChannel: String? = call.argument("appChannel")
        val oaid: String? = call.argument("oaId")
        // An absent enableLog flag means SDK debug output stays off.
        val enableLog: Boolean = call.argument("enableLog") ?: false
        val cfg = MagnetSdk.InitConfig(
          appId = appId,
          appName = appName,
          appChannel = appChannel,
          oaid = oaid,
          enableLog = enableLog
        )
        // result.success is inside the block, so Dart completes only after init returns. A
        // repeated init is skipped by MagnetSdk but still answers success.
        runOnMain { MagnetSdk.init(appContext, cfg); result.success(null) }
      }

      "reportActivate" -> runOnMain { MagnetSdk.reportActivate(appContext); result.success(null) }
      "reportRegister" -> runOnMain { MagnetSdk.reportRegister(appContext); result.success(null) }
      "reportNextDayStay" -> runOnMain { MagnetSdk.reportNextDayStay(appContext); result.success(null) }
      "reportWeekDayStay" -> {
        // userId reaches MagnetSdk only for its log line.
        val userId: String? = call.argument("userId")
        runOnMain { MagnetSdk.reportWeekDayStay(appContext, userId); result.success(null) }
      }
      "reportPurchase" -> {
        // Reading the value as Number accepts a Dart int or double, so 12 becomes 12.0 and 12.33
        // stays 12.33. A missing amount is reported as 0.0.
        val amount: Double = (call.argument<Number>("amount"))?.toDouble() ?: 0.0
        runOnMain { MagnetSdk.reportPurchase(appContext, amount); result.success(null) }
      }
      "reportPaySuccess" -> {
        val amount: Double = (call.argument<Number>("amount"))?.toDouble() ?: 0.0
        runOnMain { MagnetSdk.reportPaySuccess(appContext, amount); result.success(null) }
      }
      "reportEvent" -> {
        // A missing event name is forwarded as an empty string.
        val event: String = call.argument("event") ?: ""
        runOnMain { MagnetSdk.reportEvent(appContext, event); result.success(null) }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * On the main thread the block runs at once. Otherwise it is posted and runs later, after
   * onMethodCall has already returned.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
  }

  /**
   * activity tracks the current host activity and is null between a detach and a reattach.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
  override fun onDetachedFromActivityForConfigChanges() { activity = null }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity }
  override fun onDetachedFromActivity() { activity = null }
}
