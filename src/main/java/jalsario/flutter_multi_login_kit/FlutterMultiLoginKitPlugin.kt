/*
 * Adds WeChat sign-in for Flutter: a method channel starts the WeChat API and sends the auth
 * request, and an event channel carries the auth result back. Results arrive from outside the
 * plugin through the static dispatchOrCacheWeChatAuthResp, which uses the instance registered when
 * an activity attaches. When no instance or event sink can take a result, it is written to
 * SharedPreferences. Engine attach, activity attach or reattach, init and onListen each call
 * dispatchPendingWeChatAuthResp. It replays the stored result only once a sink exists and deletes
 * it only after a successful send.
 */
package jalsario.flutter_multi_login_kit

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 多渠道登录插件（Android）
 * - MethodChannel: "multi_login_kit/methods"
 * - EventChannel:  "multi_login_kit/events"
 *
 * 方法：
 * - init(wechatAppId: String): bool
 * - isWeChatInstalled(): bool
 * - loginWithWeChat({ scope?: String, state?: String }): bool
 *
 * 事件（经 EventChannel）:
 * { platform: "wechat", errCode: Int, code: String, errStr: String }
 */
class FlutterMultiLoginKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
  ActivityAware, EventChannel.StreamHandler {

  companion object {
    private const val TAG = "flutter_multi_login_kit"
    private const val KEY_PENDING_ERR_CODE = "pending_wechat_err_code"
    private const val KEY_PENDING_CODE = "pending_wechat_code"
    private const val KEY_PENDING_ERR_STR = "pending_wechat_err_str"
    private const val PREFS_NAME = "flutter_multi_login_kit"

    @Volatile
    private var instance: FlutterMultiLoginKitPlugin? = null

    /** 返回当前绑定到 Activity 的插件实例 */
    fun bridge(): FlutterMultiLoginKitPlugin? = instance

    /**
     * 若未注册登录 EventSink，则落盘持久化，待 Flutter listen 后补发。
     */
    fun dispatchOrCacheWeChatAuthResp(
      context: Context,
      errCode: Int,
      code: String?,
      errStr: String?,
    ): Boolean {
      // Counts as delivered only when an instance exists and its sink accepted the event; a null
      // instance yields null, which the == true check turns into false.
      val delivered = instance?.dispatchWeChatAuthResp(errCode, code, errStr) == true
      if (delivered) {
        return true
      }
      val appContext = context.applicationContext
      // Only one pending result is kept: a second undelivered response overwrites the three keys
      // of the first.
      savePendingWeChatAuthResp(appContext, errCode, code, errStr)
      Log.w(
        TAG,
        "bridge/sink unavailable, cached WeChat auth resp errCode=$errCode " +
          "code=${formatAuthCodeForLog(code)} errStr=${errStr.orEmpty()}"
      )
      return false
    }

    private fun savePendingWeChatAuthResp(
      context: Context,
      errCode: Int,
      code: String?,
      errStr: String?,
    ) {
      // commit writes synchronously, so the result is on disk before this returns; its boolean is
      // only logged.
      val saved = wechatAuthPrefs(context).edit()
        .putInt(KEY_PENDING_ERR_CODE, errCode)
        .putString(KEY_PENDING_CODE, code.orEmpty())
        .putString(KEY_PENDING_ERR_STR, errStr.orEmpty())
        .commit()
      Log.d(TAG, "savePendingWeChatAuthResp saved=$saved errCode=$errCode")
    }

    private fun clearPendingWeChatAuthResp(context: Context) {
      // apply writes to disk asynchronously, but the keys are removed from the in-memory
      // preferences at once.
      wechatAuthPrefs(context).edit()
        .remove(KEY_PENDING_ERR_CODE)
        .remove(KEY_PENDING_CODE)
        .remove(KEY_PENDING_ERR_STR)
        .apply()
    }

    private fun wechatAuthPrefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun formatAuthCodeForLog(code: String?): String {
      if (code.isNullOrEmpty()) {
        return ""
      }
      // Logs at most six characters of the code plus its length; for example, "abcdefghij" is
      // logged as "abcdef...(len=10)".
      val prefix = code.take(6)
      return "$prefix...(len=${code.length})"
    }
  }

  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  private var context: Context? = null
  private var activity: Activity? = null

  private var wxApi: IWXAPI? = null
  private var wechatAppId: String? = null
  /**
   * Non-null only between onListen and onCancel; both delivery paths check it before sending.
   */
  private var sink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext

    methodChannel = MethodChannel(binding.binaryMessenger, "multi_login_kit/methods")
    methodChannel.setMethodCallHandler(this)

    eventChannel = EventChannel(binding.binaryMessenger, "multi_login_kit/events")
    eventChannel.setStreamHandler(this)

    // Flutter engine 就绪后立即尝试补发未送达的授权回调
    dispatchPendingWeChatAuthResp("onAttachedToEngine")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    context = null
    // Clearing the static reference makes later dispatchOrCacheWeChatAuthResp calls cache the
    // result instead of using a detached plugin.
    instance = null
  }

  // ---- ActivityAware ----
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // The instance is registered here and not on engine attach, so results that arrive before any
    // activity is bound are cached.
    instance = this
    // Activity 绑定后补发暂存的回调
    dispatchPendingWeChatAuthResp("onAttachedToActivity")
  }

  /**
   * activity and instance are left in place across a configuration change, and reattach overwrites
   * them.
   */
  override fun onDetachedFromActivityForConfigChanges() {}
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    instance = this
    dispatchPendingWeChatAuthResp("onReattachedToActivityForConfigChanges")
  }

  override fun onDetachedFromActivity() {
    // instance stays set here, so a sink that is still listening can receive results without an
    // activity.
    activity = null
  }

  // ---- MethodCall ----
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "init" -> {
        wechatAppId = call.argument<String>("wechatAppId")
        if (!wechatAppId.isNullOrEmpty()) {
          // Built from the stored application context; a missing or empty id leaves any earlier
          // wxApi unchanged.
          wxApi = WXAPIFactory.createWXAPI(context, wechatAppId, true)
          wxApi?.registerApp(wechatAppId)
        }
        dispatchPendingWeChatAuthResp("init")
        // Replies true even when no app id was supplied.
        result.success(true)
      }
      "isWeChatInstalled" -> {
        // False both when WeChat is absent and when init has not yet created wxApi.
        val installed = wxApi?.isWXAppInstalled == true
        Log.d(TAG, "isWeChatInstalled=$installed wxApiReady=${wxApi != null}")
        result.success(installed)
      }
      "loginWithWeChat" -> {
        val appId = wechatAppId
        if (appId.isNullOrEmpty()) {
          // The return leaves onMethodCall after the error reply, so no second reply is sent.
          result.error("NO_APPID", "WeChat AppId not set", null); return
        }
        if (wxApi == null) {
          wxApi = WXAPIFactory.createWXAPI(activity, appId, true)
          wxApi?.registerApp(appId)
        }
        // Uses scope "snsapi_userinfo" and state "flutter_wechat_login" when Dart omits them.
        val scope = call.argument<String>("scope") ?: "snsapi_userinfo"
        val state = call.argument<String>("state") ?: "flutter_wechat_login"
        val installed = wxApi?.isWXAppInstalled == true
        val req = SendAuth.Req().apply {
          this.scope = scope
          this.state = state
        }
        // ok reflects only whether sendReq accepted the request; the auth outcome arrives later as
        // an event.
        val ok = wxApi?.sendReq(req) == true
        Log.d(
          TAG,
          "loginWithWeChat manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} " +
            "channel=${resolveChannel()} isWeChatInstalled=$installed sendReq=$ok"
        )
        result.success(ok)
      }
      else -> result.notImplemented()
    }
  }

  // ---- EventChannel ----
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
    // A listener is the last thing needed for delivery, so any cached result is replayed as soon
    // as one subscribes.
    dispatchPendingWeChatAuthResp("onListen")
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  /**
   * 将微信授权结果回传到 Flutter。
   * @return true 表示已送达 Flutter EventSink；未注册监听或发送失败时返回 false。
   */
  fun dispatchWeChatAuthResp(errCode: Int, code: String?, errStr: String?): Boolean {
    // Without a sink the result counts as undelivered, which makes the static caller cache it.
    val eventSink = sink ?: return false
    return try {
      eventSink.success(buildWeChatAuthResp(errCode, code, errStr))
      Log.d(
        TAG,
        "dispatchWeChatAuthResp delivered errCode=$errCode " +
          "code=${formatAuthCodeForLog(code)} errStr=${errStr.orEmpty()}"
      )
      true
    } catch (t: Throwable) {
      Log.w(TAG, "dispatchWeChatAuthResp failed: ${t.message}", t)
      false
    }
  }

  /** 若 Flutter EventSink 已注册，立即补发 SharedPreferences 中暂存的微信授权回调 */
  private fun dispatchPendingWeChatAuthResp(reason: String) {
    if (sink == null) return
    // Falls back to the activity's application context after the engine context has been cleared.
    val ctx = currentContext() ?: return
    val prefs = wechatAuthPrefs(ctx)
    // The error-code key marks a cached result; code and errStr are read only when that key is
    // present.
    if (!prefs.contains(KEY_PENDING_ERR_CODE)) {
      return
    }
    val errCode = prefs.getInt(KEY_PENDING_ERR_CODE, -1)
    val code = prefs.getString(KEY_PENDING_CODE, "").orEmpty()
    val errStr = prefs.getString(KEY_PENDING_ERR_STR, "").orEmpty()
    // On failure the stored result is kept, so the next trigger retries it.
    if (!dispatchWeChatAuthResp(errCode, code, errStr)) {
      return
    }
    clearPendingWeChatAuthResp(ctx)
    Log.d(
      TAG,
      "pending WeChat auth resp dispatched reason=$reason errCode=$errCode " +
        "code=${formatAuthCodeForLog(code)} errStr=$errStr"
    )
  }

  private fun currentContext(): Context? = context ?: activity?.applicationContext

  /**
   * Nulls become empty strings, so Dart always receives four non-null fields.
   */
  private fun buildWeChatAuthResp(errCode: Int, code: String?, errStr: String?): Map<String, Any> =
    mapOf(
      "platform" to "wechat",
      "errCode" to errCode,
      "code" to (code ?: ""),
      "errStr" to (errStr ?: "")
    )

  private fun resolveChannel(): String {
    // Reads the UMENG_CHANNEL manifest meta-data for the login log; no context, a missing or empty
    // value, or any lookup error all give "android".
    val appContext = currentContext() ?: return "android"
    return try {
      appContext.packageManager
        .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("UMENG_CHANNEL")
        ?.takeIf { it.isNotEmpty() }
        ?: "android"
    } catch (_: Throwable) {
      "android"
    }
  }
}
