/*
 * Bridges a Flutter app to Android for automatic bookkeeping. A method channel sends Dart calls to
 * permission checks, settings launchers, switches stored in SharedPreferences, screenshot-bill
 * controls and bill notices, and an event channel sink carries state maps back. All helpers get
 * their context from requireContext, which prefers the current activity over the application
 * context. Each time an activity resumes, the current permission states are pushed to Dart and any
 * pending navigation extras are handled. Taps on notifications and floating cards relaunch the app
 * with "ab.action", "ab.id" and "ab.bid" extras, which are read and removed so that each one fires
 * only once.
 */
package com.telnetor.bill.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telnetor.bill.app.autobill.AcessBilityServiceUtils
import com.telnetor.bill.app.autobill.ScreenshotBillFlow
import com.telnetor.bill.app.autobill.ScreenshotFloatingService
import com.telnetor.bill.app.autobill.view.AutoBillFloatingCard
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One instance serves as Flutter plugin, method handler, stream handler and activity-aware
 * component. While attached to an activity it also registers itself on the Application, so
 * onActivityResumed runs for every activity of the app and not only the Flutter host.
 */
class AutoBillPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only in onAttachedToEngine. Calling onDetachedFromEngine before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel. pushEvent writes here, while
     * FlutterBridge.emitEvent uses the copy kept in FlutterBridge.eventSink.
     */
    private var events: EventChannel.EventSink? = null

    /**
     * The application context, kept as a fallback for requireContext and startActivity when no
     * activity is attached.
     */
    private var appContext: Context? = null
    /**
     * Set on attach and refreshed on every resumed activity, so it points at the most recently
     * resumed one. It is cleared on detach.
     */
    private var activity: Activity? = null

    // 上次弹出次数超限卡片的时间
    private var lastOverLimitShownAt = 0L

    companion object {
        /**
         * The Dart side must use exactly these channel names, or calls and events never arrive.
         */
        private const val METHOD_CHANNEL = "com.telnetor.bill/auto_bill"
        private const val EVENT_CHANNEL = "com.telnetor.bill/auto_bill/events"

        /**
         * One channel id is shared by bill notices, over-limit notices and the screenshot quick
         * action, so all of them share the same user-visible channel settings.
         */
        private const val NOTI_CHANNEL_ID = "auto_bill_id"
        private const val NOTI_CHANNEL_NAME = "自动记账通知"
        private const val NOTI_ID = 100
        /**
         * A fixed id, so a second notify replaces the ongoing quick-action notification and cancel
         * can target it by id.
         */
        private const val SCREENSHOT_QUICK_NOTI_ID = 23001

        // AppOps 后台运行相关操作名
        private const val OPSTR_RUN_IN_BACKGROUND = "android:run_in_background"
        /**
         * AppOps operation names passed as strings to checkAppOpAllowed, which compares the result
         * against MODE_ALLOWED.
         */
        private const val OPSTR_RUN_ANY_IN_BACKGROUND = "android:run_any_in_background"

        /** The "已自动记账" text of a bill notice; the floating card shows the same. */
        fun billNoticeText(args: Map<*, *>): String {
            // Missing or non-String values become empty strings rather than throwing, so a partial
            // map still produces text.
            val price = (args["price"] as? String).orEmpty()
            val category = (args["category"] as? String).orEmpty()
            // Accepts any Number, because a Dart int may arrive as Int or Long. A missing payTime
            // falls back to the current time.
            val payTime = (args["payTime"] as? Number)?.toLong() ?: System.currentTimeMillis()
            val projectName = (args["priceDesc"] as? String).orEmpty()

            // Formats only month and day in the China locale. A payTime on the fifth of March
            // renders as "03月05日".
            val dateText = SimpleDateFormat("MM月dd日", Locale.CHINA)
                .format(Date(payTime))

            // The minus sign is stripped, so a price of "-12.50" shows as "12.50". A blank
            // category picks the second text, which drops the project and asks the user to confirm
            // the category.
            return if (category.isNotBlank()) {
                "金额：${price.replace("-", "")}元，" +
                        " 类别：$category，" +
                        " 时间：$dateText，" +
                        " 项目：$projectName，点击查看详情"
            } else {
                "金额：${price.replace("-", "")}元，" +
                        " 时间：$dateText，" +
                        " 查询分类失败，请确认分类，点击查看详情"
            }
        }

    }

    // ================= FlutterPlugin =================

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stored so requireContext still works when the plugin is attached to an engine but not to
        // an activity.
        appContext = binding.applicationContext

        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(this)

        // Publishing the channel in FlutterBridge lets other native components call into Dart. It
        // is reset to null on detach so nothing keeps using a dead engine.
        FlutterBridge.methodChannel = methodChannel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are removed first so no call or listen request reaches this instance after the
        // engine is gone.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)

        FlutterBridge.methodChannel = null
        FlutterBridge.eventSink = null
        appContext = null
    }

    /**
     * Registering on the Application means resumes of any activity reach onActivityResumed, which
     * pushes permission states and consumes navigation extras.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activity?.application?.registerActivityLifecycleCallbacks(this)
    }

    /**
     * A configuration change is handled as a full detach followed by a reattach. The callbacks are
     * unregistered before being registered again, so they are never registered twice.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * The unregister must happen before activity is cleared, because it reaches the Application
     * through that activity.
     */
    override fun onDetachedFromActivity() {
        activity?.application?.unregisterActivityLifecycleCallbacks(this)
        activity = null
    }

    // ================= EventChannel =================

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The local field and FlutterBridge.eventSink always hold the same sink, so pushEvent and
        // FlutterBridge.emitEvent reach the same Dart stream.
        this.events = events
        FlutterBridge.eventSink = events
    }

    /**
     * After cancel both sinks are null, and pushEvent and emitEvent calls are dropped until Dart
     * listens again.
     */
    override fun onCancel(arguments: Any?) {
        events = null
        FlutterBridge.eventSink = null
    }

    // ================= MethodChannel =================

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any Exception from a branch becomes a "NATIVE_ERROR" result carrying its message.
        // Examples are the IllegalStateException from requireContext or an exception thrown when a
        // settings Intent cannot be started.
        try {
            when (call.method) {
                // ========== 基础 ==========
                "ping" -> result.success("pong")

                // ========== 权限（Android 特有） ==========
                "openOverlayPermission" -> {
                    // The "package:" URI makes the overlay settings screen open on this app's own
                    // entry.
                    val ctx = requireContext()
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${ctx.packageName}")
                    )
                    startActivity(intent)
                    result.success(null)
                }

                "isOverlayGranted" -> {
                    // Returns the overlay permission status.
                    result.success(canDrawOverlays())
                }

                "openAccessibilitySettings" -> {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    result.success(null)
                }

                "isAccessibilityEnabled" -> {
                    // Reports whether the global accessibility switch is on and this app's service
                    // is listed as enabled.
                    result.success(isAccessibilityEnabled())
                }

                "isIgnoringBatteryOptimizations" -> {
                    result.success(isIgnoringBatteryOptimizations())
                }
                "requestIgnoreBatteryOptimizations"->{
                    // Opens the battery-optimization list, falling back to a system-manager app or
                    // app details.
                    openIgnoreBatteryOptimizationSettings()
                    result.success(null)
                }
                "openNotificationSettings" -> {
                    openAppNotificationSettings()
                    result.success(null)
                }
                "isAutoStartEnabled" -> {
                    result.success(false)
                }

                "openAutoStartSettings" -> {
                    // Opens a startup-management screen picked by device manufacturer, or app
                    // details when no such screen is found.
                    openAutoStartSettingsByBrand()
                    result.success(null)
                }
                "isBackgroundAllowed" -> {
                    // Returns true when the app is exempt from battery optimization, or when the
                    // AppOps, background-restriction and standby checks all pass.
                    result.success(isBackgroundRunAllowed())
                }

                "openBackgroundRunSettings" -> {
                    // Returns whether some settings screen was reached; the chosen screen depends
                    // on the manufacturer.
                    result.success(openBackgroundRunSettingsSmart())
                }
                "areNotificationsEnabled" -> {
                    val ctx = requireContext()
                    // Covers the app-level notification switch only. The Android 13 runtime
                    // permission is checked separately in onBillNotification and
                    // showScreenshotQuickNotification.
                    val enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                    result.success(enabled)
                }

                "isPowerSavingOff" -> {
                    // 先固定返回 false
                    result.success(false)
                }

                "openPowerSavingSettings" -> {
                    // 省电/电池优化设置（不同厂商不一定有统一入口）
                    startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
                    result.success(null)
                }
                "openAppDetails" -> {
                    val ctx = requireContext()
                    // Uri.fromParts builds the same package URI that openAppDetails parses from a
                    // string.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData((Uri.fromParts("package",ctx.packageName,null)))
                    startActivity(intent)
                    result.success(null)
                }

                // ========== 无障碍状态 ==========
                "isAccessibilityServiceRunning" -> {
                    // The check is delegated to AcessBilityServiceUtils. This differs from
                    // isAccessibilityEnabled, which reads the secure settings directly.
                    result.success(AcessBilityServiceUtils.isOwnServiceOpen(requireContext()))
                }

                // ========== App 开关（SharedPreferences） ==========
                "getPackageEnabled" -> {
                    // The argument is the package name itself. A missing or non-String value sends
                    // an "ARG" error, and the return leaves onMethodCall right away.
                    val pkg = call.arguments as? String
                        ?: return result.error("ARG", "pkg required", null)

                    // The "FlutterSharedPreferences" file and the "flutter." key prefix are where
                    // the Flutter shared_preferences plugin stores values, so Dart reads and
                    // writes the same entries.
                    val prefs = requireContext().getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_MULTI_PROCESS
                    )
                    // A package that was never set counts as enabled, because the default is true.
                    val enabled = prefs.getBoolean("flutter.$pkg", true)
                    result.success(enabled)
                }

                "setPackageEnabled" -> {
                    // A missing or non-map argument becomes an empty map, which then fails the
                    // "pkg" check with an "ARG" error.
                    val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                    val pkg = args["pkg"] as? String
                        ?: return result.error("ARG", "pkg required", null)
                    // A missing or non-Boolean "enabled" value is stored as false.
                    val enabled = args["enabled"] as? Boolean ?: false

                    requireContext()
                        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putBoolean("flutter.$pkg", enabled)
                        .apply()

                    result.success(null)
                }

                // ========== 自动记账主开关（Android 侧） ==========
                "getAutoRecordOpen" -> {
                    val prefs = requireContext().getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_MULTI_PROCESS
                    )
                    // The master switch defaults to off when it has never been written.
                    val enabled = prefs.getBoolean("flutter.auto_record_open", false)
                    result.success(enabled)
                }

                "setAutoRecordOpen" -> {
                    // Any non-Boolean argument, null included, turns the switch off.
                    val enabled = call.arguments as? Boolean ?: false
                    val prefs = requireContext().getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_MULTI_PROCESS
                    )
                    // apply writes asynchronously. The in-memory value is updated right away, so
                    // the event below never reports a value the preferences do not hold.
                    prefs.edit().putBoolean("flutter.auto_record_open", enabled).apply()

                    // 通知 Flutter 同步 UI
                    FlutterBridge.emitEvent(
                        mapOf(
                            "type" to "auto_record_open_changed",
                            "enabled" to enabled
                        )
                    )
                    result.success(null)
                }

                // ========== 截屏记账相关 ==========
                "screenshot_show_floating_button" -> {
                    showScreenshotFloatingButton()
                    result.success(null)
                }

                "screenshot_hide_floating_button" -> {
                    hideScreenshotFloatingButton()
                    result.success(null)
                }

                "screenshot_add_quick_action" -> {
                    showScreenshotQuickNotification()
                    result.success(null)
                }

                "screenshot_remove_quick_action" -> {
                    cancelScreenshotQuickNotification()
                    result.success(null)
                }

                "screenshot_bill_success" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                    // Shows the success notice; the args map is passed on unchanged.
                    ScreenshotBillFlow.showResultNotification(
                        requireContext(),
                        true,
                        args
                    )
                    result.success(null)
                }

                "screenshot_bill_failed" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                    // Shows the failure notice; it differs from the success branch only in the
                    // false flag.
                    ScreenshotBillFlow.showResultNotification(
                        requireContext(),
                        false,
                        args
                    )
                    result.success(null)
                }

                "isScreenshotFloatingButtonShown" -> {
                    // Reflects whether the service is actually running, not the saved switch.
                    result.success(isScreenshotFloatingServiceAlive())
                }

                "isScreenshotFloatingEnabled" -> {
                    result.success(isScreenshotFloatingEnabled())
                }

                "restoreScreenshotFloatingIfNeeded" -> {
                    val ctx = requireContext()
                    // The saved switch is true after a successful start and is cleared on hide or
                    // failure. Reading it here lets the button return after the process was
                    // killed.
                    val enabled = isScreenshotFloatingEnabled()
                    val overlayOk = Settings.canDrawOverlays(ctx)

                    // Both the saved switch and the overlay permission are required. Without
                    // either, nothing starts and false is returned.
                    if (!enabled || !overlayOk) {
                        result.success(false)
                    } else {
                        // ✅ service 没在跑才 show
                        if (!isScreenshotFloatingServiceAlive()) {
                            // fromRestore=true is forwarded in the "screenshot_floating" event so
                            // Dart can tell a restore from a user action.
                            showScreenshotFloatingButton(true)
                        }
                        // Returns true even when the service was already running and nothing new
                        // was started.
                        result.success(true)
                    }
                }
                "consumeStartupNavIntent" -> {
                    // Returns a map with "action" and "id", or null when there is nothing pending
                    // or the action was a screenshot bill, which is handled natively.
                    result.success(consumeStartupNavIntent()) // 返回 {action, id} 或 null
                }
                "billNotification" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                    onBillNotification(args)
                    result.success(null)
                }
                "not_report_count"->{
                    // Keys are turned into strings so showOverLimitCard can take a Map<String,
                    // Any?>. A null argument becomes an empty map, so every default text applies.
                    val map = (call.arguments as? Map<*, *>).orEmpty()
                        .mapKeys { it.key.toString() }
                    showOverLimitCard(map)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Only Exception is caught here. Errors that are not exceptions reach the Flutter
            // engine uncaught.
            result.error("NATIVE_ERROR", e.message, null)
        }
    }

    // ================= Activity lifecycle =================

    override fun onActivityResumed(activity: Activity) {
        // Tracks whichever activity is in front, so later settings launches start from a live
        // activity and need no NEW_TASK flag.
        this.activity = activity

        // ✅ 推送最新权限状态给 Flutter（Stream 驱动）
        pushEvent("overlay_changed", canDrawOverlays())
        pushEvent("accessibility_changed", isAccessibilityEnabled())
        pushEvent("notification_changed",NotificationManagerCompat.from(requireContext()).areNotificationsEnabled())
        pushEvent("batteryopt_changed", isIgnoringBatteryOptimizations())
        // 后台权限状态：resume 时推一次
        pushEvent("background_changed", isBackgroundRunAllowed())

        // Runs on every resume, so a notification tap that brought an existing task forward is
        // handled even after startup.
        handleNavIntentFromNotification()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    // ================= helpers =================

    private fun pushEvent(type: String, enabled: Boolean) {
        // A no-op when no listener is attached, because events is null then.
        events?.success(mapOf("type" to type, "enabled" to enabled))
    }

    private fun requireContext(): Context {
        // Prefers the activity, so started screens join its task. It throws when neither context
        // is attached, and onMethodCall turns that into "NATIVE_ERROR".
        return activity ?: appContext ?: throw IllegalStateException("Context not attached")
    }

    private fun startActivity(intent: Intent) {
        val act = activity
        // A non-activity context can only start an activity with NEW_TASK. The flag is added to
        // the caller's Intent object itself.
        if (act != null) act.startActivity(intent)
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().startActivity(intent)
        }
    }

    private fun canDrawOverlays(): Boolean {
        val ctx = requireContext()
        return Settings.canDrawOverlays(ctx)
    }

    /**
     * First checks the global accessibility flag. It then splits the colon-separated
     * enabled-services list and looks for this package's SelectToSpeakService component, ignoring
     * case. Any exception yields false.
     */
    private fun isAccessibilityEnabled(): Boolean {
        return runCatching {
            val ctx = requireContext()
            val enabled = Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
            // runCatching is inline, so this return leaves isAccessibilityEnabled itself with
            // false and skips the list lookup.
            if (enabled != 1) return false

            val settingValue = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false

            // ComponentName(ctx, class) uses this app's package, so only a service in this package
            // matches. An entry such as "pkg/cls" must equal its flattened name.
            val myService = android.content.ComponentName(ctx, SelectToSpeakService::class.java).flattenToString()
            val colonSplitter = settingValue.split(':')
            colonSplitter.any { it.equals(myService, ignoreCase = true) }
        }.getOrDefault(false)
    }

    private fun openAppNotificationSettings() {
        val ctx = requireContext()
        // From API 26 the per-app notification screen exists. Older versions can only open app
        // details.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        } else {
            // Android 8.0 以下兜底：打开应用详情页，再手动进通知
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", ctx.packageName, null))
        }
        startActivity(intent)
    }

    private fun openAutoStartSettingsByBrand() {
        // Build.MANUFACTURER is lowercased and matched by substring, so a value like "HUAWEI" or
        // "Xiaomi" takes the matching branch.
        val brand = (Build.MANUFACTURER ?: "").lowercase()

        // A local tryStart that catches exceptions, for example when the named component is not
        // installed, and reports false.
        fun tryStart(intent: Intent): Boolean {
            return try {
                startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        // 小米/红米：MIUI 自启动/后台管理入口
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("blackshark")) {
            // The settings screen is named by an explicit component. If it cannot be started, app
            // details is opened instead.
            val intent = Intent().setComponent(
                android.content.ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            )
            if (!tryStart(intent)) openAppDetails()
            return
        }

        // 华为/荣耀：启动管理（不同版本 Activity 不一样，尽量多试几个）
        if (brand.contains("huawei") || brand.contains("honor")) {
            // Launching the system-manager app's main screen comes first. The startup lists below
            // are tried only when neither system-manager package can be launched.
            if (launchHuaweiSystemManagerHomeFirst()) return

            val intent1 = Intent().setComponent(
                android.content.ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            )
            // Short-circuit evaluation: the second package's activity is tried only when the first
            // start fails, and app details opens only when both fail.
            if (!tryStart(intent1) && !tryStart(
                    Intent().setComponent(
                        android.content.ComponentName(
                            "com.hihonor.systemmanager",
                            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                        )
                    )
                )
            ) {
                openAppDetails()
            }
            return
        }

        // OPPO/ColorOS/一加/realme（很多机型实际用 coloros 系统管家）
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            val ctx = requireContext()
            val pkg = ctx.packageName

            // 1) 新版 ColorOS：安全中心 -> 应用启动管理（startup）
            val candidates = listOf(
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.ui.startup.StartupAppListActivity"
                    )
                ),
                // 2) 有些版本是这个类名
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"
                    )
                ),
                // 3) 老一点的 oppo 安全中心
                Intent().setComponent(
                    ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                    )
                ),
                // 4) 有些版本是“更多后台管理/应用管理”入口（能进到就算成功）
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.ui.PureBackgroundActivity"
                    )
                ).apply {
                    // The package extra is meant to select this app on that screen. NEW_TASK is
                    // added because these intents may be started from the application context.
                    putExtra("package_name", pkg)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                // 5) 最通用兜底：应用详情页（用户手动找自启动/后台）
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$pkg")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )

            for (intent in candidates) {
                if (tryStartResolved(ctx, intent)) return
            }

            // 最后兜底
            openAppDetails()
            return
        }

        // vivo/iQOO：白名单/后台
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            // One component is tried. If it does not start, app details is opened.
            val intent = Intent().setComponent(
                android.content.ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
            )
            if (!tryStart(intent)) openAppDetails()
            return
        }

        // 默认兜底：应用详情页（用户手动找自启动/后台）
        openAppDetails()
    }

    private fun isBackgroundRunAllowed(): Boolean {
        val ctx = requireContext()

        // 1) 电池优化：如果系统已经显示“不优化”，直接放行
        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // An exemption from battery optimization short-circuits to true without taking the
            // snapshot.
            if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) return true
        } catch (_: Exception) { /* ignore */ }

        // 2) 综合 AppOps / ActivityManager / UsageStats 判断
        val snap = takeBackgroundSnapshot()
        // All three snapshot values must be favorable, as backgroundAllowedFromSnapshot requires.
        return backgroundAllowedFromSnapshot(snap)
    }

    private fun takeBackgroundSnapshot(): BackgroundSnapshot {
        val ctx = try {
            requireContext()
        } catch (_: Throwable) {
            // Without a context the snapshot reports the most restricted state, so the answer is
            // false.
            return BackgroundSnapshot(backgroundRestricted = true, standbyRestricted = true, appOpsAllowed = false)
        }

        // 读取失败时按受限处理
        var backgroundRestricted = true
        try {
            // isBackgroundRestricted exists from API 28. Older versions are treated as
            // unrestricted.
            backgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                am.isBackgroundRestricted
            } else false
        } catch (_: Throwable) {}

        var standbyRestricted = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                // Standby bucket constants rise with restriction: ACTIVE 10, WORKING_SET 20,
                // FREQUENT 30, RARE 40. Buckets 10, 20 and 30 count as unrestricted, while RARE
                // and any higher bucket keep the restricted default.
                if (usm.appStandbyBucket < UsageStatsManager.STANDBY_BUCKET_RARE) standbyRestricted = false
            } else {
                standbyRestricted = false
            }
        } catch (_: Throwable) {}

        var appOpsAllowed = false
        try {
            // Any Throwable leaves appOpsAllowed false.
            appOpsAllowed = appOpsBackgroundAllowed(ctx)
        } catch (_: Throwable) {}

        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Power-save mode is only logged and plays no part in the snapshot.
            Log.d("BG", "powerSaveMode=${pm.isPowerSaveMode}")
        } catch (_: Throwable) {}

        return BackgroundSnapshot(backgroundRestricted, standbyRestricted, appOpsAllowed)
    }

    private fun backgroundAllowedFromSnapshot(s: BackgroundSnapshot): Boolean {
        // Checked in order appOps, background restriction, then standby. For example, ops allowed
        // and no background restriction but bucket RARE still gives false.
        if (!s.appOpsAllowed) return false
        if (s.backgroundRestricted) return false
        return !s.standbyRestricted
    }

    private fun openBackgroundRunSettingsSmart(): Boolean {
        // Unlike most helpers, a missing context returns false here instead of throwing.
        val ctx = try {
            requireContext()
        } catch (t: Throwable) {
            // ctx 不可用：直接返回 false
            return false
        }

        val brand = (Build.MANUFACTURER ?: "").lowercase()

        // 华为/荣耀：先尝试“忽略电池优化”弹窗；不行就进华为省电/启动管理兜底；再不行进电池优化列表
        if (brand.contains("huawei") || brand.contains("honor")) {
            // Three steps in order: the battery-exemption request (which also returns true if
            // already exempt), the power and startup screens, then the battery-optimization list.
            // The result of the last step is returned as is.
            if (requestIgnoreBatteryOptimizations(ctx)) return true
            if (openHuaweiPowerSettings(ctx)) return true

            val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return tryStartResolved(ctx, fallback)
        }

        // 小米/红米：优先尝试“省电策略/隐藏应用配置”，再兜底自启动/省电
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("blackshark")) {
            // run only scopes the local Intent; the return inside still leaves
            // openBackgroundRunSettingsSmart.
            run {
                val intent = Intent().apply {
                    component = ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                    )
                    putExtra("package_name", ctx.packageName)
                    // Package name and label are passed as extras for that power screen.
                    putExtra("package_label", getAppName(ctx))
                }
                if (tryStartResolved(ctx, intent)) return true
            }

            val fallbacks = listOf(
                Intent().setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                ),
                Intent().setComponent(
                    ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.PowerSettings"
                    )
                )
            )
            // If none resolves, control falls through to the later brand checks and finally to app
            // details.
            for (intent in fallbacks) if (tryStartResolved(ctx, intent)) return true
        }

        // OPPO/ColorOS/一加 realme：尝试省电页/纯后台/启动管理
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            val pkg = ctx.packageName

            // Candidates range from a per-app power page to startup lists, tried in order. The
            // first one that resolves and starts ends the method with true.
            val candidates = listOf(
                Intent().apply {
                    component = ComponentName(
                        "com.coloros.powermanager",
                        "com.coloros.powermanager.fuelgaue.PowerUsageDetailActivity"
                    )
                    putExtra("package_name", pkg)
                    putExtra("package_label", getAppName(ctx))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.ui.PureBackgroundActivity"
                    )
                ).apply {
                    putExtra("package_name", pkg)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.startupapp.StartupAppListActivity"
                    )
                ),
                Intent().setComponent(
                    ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                    )
                ),
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
                    )
                )
            )

            for (intent in candidates) if (tryStartResolved(ctx, intent)) return true
        }

        // VIVO / iQOO
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            val candidates = listOf(
                // 后台/自启
                Intent().setComponent(
                    ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                ),
                // 智能省电/白名单
                Intent().setComponent(
                    ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                    )
                ),
                // 电池优化/高耗电
                Intent().setComponent(
                    ComponentName(
                        "com.vivo.abe",
                        "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"
                    )
                ),
            )
            // The one-argument tryStartResolved is used here. It adds NEW_TASK only when no
            // activity is attached.
            for (intent in candidates) if (tryStartResolved(intent)) return true
        }

        if (brand.contains("samsung")) {
            val candidates = listOf(
                Intent().setComponent(
                    ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.battery.ui.BatteryActivity"
                    )
                ),
                Intent("android.intent.action.POWER_USAGE_SUMMARY")
            )
            // "android.intent.action.POWER_USAGE_SUMMARY" is a platform action string, kept as the
            // second choice after the manufacturer's battery screen.
            for (intent in candidates) if (tryStartResolved(intent)) return true
        }

        // 兜底：应用详情页
        openAppDetails()
        // Reaching the end always reports true. If openAppDetails throws, the exception goes to
        // onMethodCall instead.
        return true
    }

    private fun openIgnoreBatteryOptimizationSettings() {
        // Called only for its check: without a context it throws before any Intent is tried.
        requireContext()

        // 电池优化列表
        if (tryStart(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))  return
        // 华为系统管家兜底
        if (launchHuaweiSystemManagerHomeFirst()) return

        openAppDetails()
    }

    private fun openAppDetails() {
        val ctx = requireContext()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${ctx.packageName}"))
        startActivity(intent)
    }

    /**
     * On API 29+ unsafeCheckOpNoThrow takes string op names, and earlier versions use
     * checkOpNoThrow. Only MODE_ALLOWED counts, so MODE_DEFAULT, IGNORED and ERRORED all give
     * false, as does any Throwable.
     */
    private fun checkAppOpAllowed(ctx: Context, op: String): Boolean {
        return try {
            val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ops.unsafeCheckOpNoThrow(op, android.os.Process.myUid(), ctx.packageName)
            } else {
                ops.checkOpNoThrow(op, android.os.Process.myUid(), ctx.packageName)
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 把“后台开关（AppOps）”算成一个布尔值
     * - run_in_background：基础后台能力
     * - run_any_in_background：API26+ 才检查，26 以下视为不允许
     * 两者都允许，才认为后台可用。
     */
    private fun appOpsBackgroundAllowed(ctx: Context): Boolean {
        val runInBg = checkAppOpAllowed(ctx, OPSTR_RUN_IN_BACKGROUND)
        val runAnyBg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkAppOpAllowed(ctx, OPSTR_RUN_ANY_IN_BACKGROUND)
        } else false
        return runInBg && runAnyBg
    }

    /**
     * Falls back to the package name if the label lookup throws.
     */
    private fun getAppName(context: Context): String {
        return try {
            val pm = context.packageManager
            val applicationInfo = pm.getApplicationInfo(context.packageName, 0)
            pm.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            // 如果获取失败，使用包名作为降级方案
            context.packageName
        }
    }

    /**
     * The class-level tryStart that the other helpers use. It wraps startActivity, so the
     * activity-or-NEW_TASK rule applies, and any exception becomes false.
     */
    private fun tryStart(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Looks for the package's LAUNCHER activities and starts the first one by explicit component.
     * If none is found it uses getLaunchIntentForPackage. runCatching is inline, so the returns
     * inside leave this function, and any exception gives false.
     */
    private fun launchPackageHome(pkg: String): Boolean {
        return runCatching {
            val ctx = requireContext()
            val pm = ctx.packageManager

            // 1) 优先：找这个包先响应 LAUNCHER 的 Activity（更像手动点图标）
            val launcherProbe = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg)

            val resolves = pm.queryIntentActivities(launcherProbe, 0)
            if (resolves.isNotEmpty()) {
                val ri = resolves.first()
                val ai = ri.activityInfo

                val start = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(ComponentName(ai.packageName, ai.name))

                return tryStart(start)
            }

            // 2) 兜底：直接用官方 launch intent
            val launch = pm.getLaunchIntentForPackage(pkg)
            if (launch != null) return tryStart(launch)

            false
        }.getOrDefault(false)
    }

    private fun launchHuaweiSystemManagerHomeFirst(): Boolean {
        // 先标准系统管家，再荣耀系统管家
        if (launchPackageHome("com.huawei.systemmanager")) return true
        if (launchPackageHome("com.hihonor.systemmanager")) return true
        return false
    }

    /**
     * A snapshot of the three background signals. backgroundAllowedFromSnapshot needs
     * appOpsAllowed true and both restriction flags false.
     */
    private data class BackgroundSnapshot(
        val backgroundRestricted: Boolean, // API28+：ActivityManager.isBackgroundRestricted()
        val standbyRestricted: Boolean,    // API28+：UsageStatsManager.getAppStandbyBucket() 变相限制
        val appOpsAllowed: Boolean
    )

    /**
     * The notice goes to a floating card when the overlay is allowed. If that is not possible it
     * goes to a system notification, and with notifications also blocked the notification settings
     * are opened.
     */
    private fun onBillNotification(args: Map<*, *>) {
        val ctx = requireContext()

        val hasOverlay = Settings.canDrawOverlays(ctx)
        val hasNotiEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        /**
         * POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions count it
         * as granted here.
         */
        val hasPostNotifPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
        } else true
        val canUseSystemNotification = hasNotiEnabled && hasPostNotifPermission
        /**
         * The id is taken from "id", then "billId", then "bid", always as a string. It is captured
         * by the click callback below.
         */
        val id = readBillIdStr(args)
        // ✅优先级 1：能悬浮就直接用悬浮卡片
        if (hasOverlay) {
            // show returns whether the card appeared. The callback runs with the tapped action,
            // sends a "notification_click" event to Dart and relaunches the app.
            val shown = AutoBillFloatingCard.show(ctx, args) { action ->
                // 通知 Flutter 点击事件
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "notification_click",
                        "action" to action,
                        "id" to id
                    )
                )

                // If the package has no launcher entry, an explicit MAIN/LAUNCHER intent for this
                // package is used instead.
                val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    ?: Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(ctx.packageName)

                // NEW_TASK is required because ctx may be the application context. CLEAR_TOP with
                // SINGLE_TOP brings back an existing instance instead of stacking a new one.
                launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                // The id goes as string "ab.bid" and, when numeric, also as Int "ab.id". For
                // example "12345" gives both, while "abc" gives only ab.bid. Readers prefer ab.bid
                // because getStringExtra does not return an Int extra.
                launch.putExtra("ab.action", action)
                launch.putExtra("ab.bid", id)
                // ✅ 同时兼容 int 方案 / string 方案
                id.toLongOrNull()?.let { launch.putExtra("ab.id", it.toInt()) }

                ctx.startActivity(launch)
            }

            // A card that failed to show falls through to the same notification-or-settings choice
            // used when there is no overlay permission.
            if (shown) return

            // 悬浮失败：如果有通知就弹系统通知，没有就引导开通知
            if (canUseSystemNotification) {
                showSystemNotification(args)
            } else {
                openAppNotificationSettings()
            }
            return
        }

        // ✅优先级 2：没悬浮权限 → 只能通知，没通知就去授权通知
        if (canUseSystemNotification) {
            showSystemNotification(args)
        } else {
            openAppNotificationSettings()
        }
    }

    /**
     * Reads only a String "id" and passes it as string "ab.id", with no "ab.bid" and no numeric
     * handling.
     */
    private fun showFloatingCard(args: Map<*, *>): Boolean {
        val ctx = requireContext()
        return AutoBillFloatingCard.show(ctx, args) { action ->
            val id = args["id"] as? String ?: ""
            FlutterBridge.emitEvent(
                mapOf(
                    "type" to "notification_click",
                    "action" to action,
                    "id" to id
                )
            )
            // ✅拉起 app（FLAG_ACTIVITY_NEW_TASK）
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)

            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            launch.putExtra("ab.action", action)
            launch.putExtra("ab.id", id)
            ctx.startActivity(launch)
        }
    }

    private fun showSystemNotification(args: Map<*, *>) {
        val ctx = requireContext()
        // Makes sure the channel exists before building either notification, so NOTI_CHANNEL_ID is
        // valid on API 26+.
        ensureNotificationChannel()

        val template = (args["template"] as? String).orEmpty()

        // ===== over_limit：次数用完 =====
        if (template == "over_limit") {
            val title = (args["title"] as? String).orEmpty().ifBlank { "甜心记账｜自动记账" }
            val desc = (args["desc"] as? String).orEmpty()
                .ifBlank { "自动记账次数已达上限，会员特惠中，点此查看" }

            // ✅ 点击：返回 app（openVip）
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
            launch.putExtra("ab.action", "openVip")
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            // Request code 0 with FLAG_UPDATE_CURRENT means each over-limit notice replaces the
            // extras of the same PendingIntent. FLAG_IMMUTABLE prevents the system from altering
            // the launch intent.
            val pi = PendingIntent.getActivity(ctx, 0, launch, flags)

            val icon = ctx.applicationInfo.icon
            val builder = NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(NotificationCompat.BigTextStyle().bigText(desc))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)

            val ok = ActivityCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // Without the permission the built notification is dropped without any message.
            if (!ok) return

            NotificationManagerCompat.from(ctx)
                .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), builder.build())
            return
        }

        // ===== 已自动记账系统通知 =====
        val action = (args["action"] as? String).orEmpty()
        // Unlike onBillNotification, only a String "id" is read here, so a numeric id in args ends
        // up as "".
        val id = (args["id"] as? String).orEmpty()
        val contentText = billNoticeText(args)

        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)

        // A blank action defaults to "openBillDetail", which handleNavIntentFromNotification turns
        // into a click event carrying the id.
        launch.putExtra("ab.action", if (action.isBlank()) "openBillDetail" else action)
        launch.putExtra("ab.id", id)
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The notification's own id is the request code, so each notification keeps its own
        // PendingIntent and a tap opens the bill it shows.
        val notifyId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pi = PendingIntent.getActivity(ctx, notifyId, launch, flags)

        val icon = ctx.applicationInfo.icon
        val builder = NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle("已自动记账：")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)

        val ok = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!ok) return

        NotificationManagerCompat.from(ctx)
            .notify(notifyId, builder.build())
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ctx = requireContext()
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once. Later runs find it and keep whatever importance
            // the user has set since then.
            if (mgr.getNotificationChannel(NOTI_CHANNEL_ID) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(
                        NOTI_CHANNEL_ID,
                        NOTI_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
    }

    /**
     * The extras are read from the activity's current intent. With SINGLE_TOP reuse this is the
     * intent it holds, which may be the one it was started with.
     */
    private fun handleNavIntentFromNotification() {
        val act = activity ?: return
        val intent = act.intent ?: return

        // Without "ab.action" the intent is left untouched. Any other action string still has its
        // extras removed below.
        val action = intent.getStringExtra("ab.action") ?: return

        when (action) {
            "openScreenshotBill" -> {
                // ✅ 这里一定要拿到 context
                val ctx = requireContext()
                // The screenshot flow starts natively and Dart gets no click event for it.
                ScreenshotBillFlow.detectOnce(ctx, "quick_notification")
            }

            "openBillDetail" -> {
                // ab.bid is read first because ab.id may have been stored as an Int, which
                // getStringExtra returns as null.
                val id = intent.getStringExtra("ab.bid") ?: intent.getStringExtra("ab.id")
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "notification_click",
                        "action" to action,
                        "id" to id
                    )
                )
            }

            "openVip" -> {
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "notification_click",
                        "action" to action
                    )
                )
            }
        }

        // Removing the extras means the next resume with the same intent does nothing, so each tap
        // is handled once.
        intent.removeExtra("ab.action")
        intent.removeExtra("ab.id")
        intent.removeExtra("ab.bid")
    }

    /**
     * Consumes the same extras as handleNavIntentFromNotification; whichever runs first handles
     * the tap and the other finds nothing.
     */
    private fun consumeStartupNavIntent(): Map<String, Any?>? {
        val act = activity ?: return null
        val intent = act.intent ?: return null

        val action = intent.getStringExtra("ab.action") ?: return null
        val id = intent.getStringExtra("ab.bid") ?: intent.getStringExtra("ab.id")

        // ✅ 用完清掉，避免重复触发（重点）
        intent.removeExtra("ab.action")
        intent.removeExtra("ab.id")
        intent.removeExtra("ab.bid")

        // ✅ 如果是截图记账：立刻触发，不交给 Flutter 处理
        if (action == "openScreenshotBill") {
            ScreenshotBillFlow.detectOnce(requireContext(), "quick_notification")
            return null
        }

        // The id may be null when neither extra holds a string.
        return mapOf("action" to action, "id" to id)
    }

    /**
     * Numbers are converted through Long, so 42, 42L and 42.7 all become "42". Other types use
     * toString, and a missing key gives "".
     */
    private fun readBillIdStr(args: Map<*, *>): String {
        val v = args["id"] ?: args["billId"] ?: args["bid"]
        return when (v) {
            null -> ""
            is String -> v
            is Number -> v.toLong().toString() // 统一：Long -> String
            else -> v.toString()
        }
    }

    private fun showOverLimitCard(args: Map<String, Any?>) {
        val ctx = requireContext()
        // ✅ 1分钟节流：1分钟内最多弹一次
        val now = System.currentTimeMillis()
        // Calls less than 60,000 ms after the last shown one are dropped. Shown at t=0, a call at
        // 59,999 is ignored and one at 60,000 shows. The time is recorded even if the card then
        // fails to appear.
        if (now - lastOverLimitShownAt < 60_000L) return
        lastOverLimitShownAt = now

        // Missing "title", "desc" or "cta" values take fixed defaults. "action" is always
        // "openVip", whatever the caller sends.
        val payload = mutableMapOf<String, Any?>(
            "type" to "over_limit",
            "title" to (args["title"] ?: "甜心记账｜自动记账"),
            "desc" to (args["desc"] ?: "次数已用完，去购买会员享受无限次自动记账"),
            "cta" to (args["cta"] ?: "去开通"),
            "action" to "openVip",
        )
        // "bannerAsset" is copied only when present, so the card sees no key rather than a null
        // value.
        args["bannerAsset"]?.let { payload["bannerAsset"] = it }   // ✅ 透传图片

        if (Settings.canDrawOverlays(ctx)) {
            // The Boolean from show is not checked here, so a card that fails to show does not
            // fall back to a notification.
            AutoBillFloatingCard.show(ctx, payload) { action ->
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "notification_click",
                        "action" to action
                    )
                )
                val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                    ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)

                launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                launch.putExtra("ab.action", action)
                ctx.startActivity(launch)
            }
        } else {
            // Without overlay permission the "over_limit" template branch of
            // showSystemNotification is used. "cta" and "bannerAsset" are not passed there.
            showSystemNotification(
                mapOf(
                    "template" to "over_limit", // ✅标记一下，showSystemNotification 内部分流
                    "title" to payload["title"],
                    "desc" to payload["desc"],
                    "action" to "openVip"
                )
            )
        }
    }

    /**
     * Starts only if some activity resolves the Intent. NEW_TASK is added when no activity is
     * attached, because requireContext then returns the application context. Exceptions give
     * false.
     */
    private fun tryStartResolved(intent: Intent): Boolean {
        return try {
            val ctx = requireContext()

            // 只在“能解析”的基础上尝试启动
            if (intent.resolveActivity(ctx.packageManager) == null) return false

            // ⭐ 关键：Application context 启动 activity 必须要有 FLAG，否则可能直接没反应
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            ctx.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
    private fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
        // Asks PowerManager whether this package is exempt from battery optimization; any
        // exception reads as not exempt.
        return try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (_: Exception) {
            false
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        return false
    }


    // ✅强制请求：触发系统弹窗（某些机型可能被屏蔽，返回 false）
    private fun requestIgnoreBatteryOptimizations(ctx: Context): Boolean {
        // Already exempt means success with no screen shown. Otherwise the system exemption
        // request is tried, and then the full optimization list.
        if (isIgnoringBatteryOptimizations(ctx)) return true
        val uri = Uri.parse("package:${ctx.packageName}")
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (tryStartResolved(ctx, intent)) return true

        // 兜底：打开电池优化列表（至少让用户能操作）
        val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (tryStartResolved(ctx, fallback)) return true

        return false
    }

    /**
     * Six component candidates, each given NEW_TASK by the map (addFlags returns the same Intent).
     * They are tried in order until one resolves and starts.
     */
    private fun openHuaweiPowerSettings(ctx: Context): Boolean {
        // 不同 EMUI 版本 activity 可能不一样，这里做“多候选尝试”
        val candidates = listOf(
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.power.ui.HwPowerManagerActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.power.ui.PowerSettingsActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
            ),
        ).map { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        for (intent in candidates) {
            if (tryStartResolved(ctx, intent)) return true
        }
        return false
    }

    /**
     * Unlike the one-argument version, this starts from the given context and adds no flags, so
     * callers add NEW_TASK themselves where needed.
     */
    private fun tryStartResolved(ctx: Context, intent: Intent): Boolean {
        return try {
            // 先检查是否能解析，避免抛异常
            val ri = ctx.packageManager.resolveActivity(intent, 0) ?: return false
            ctx.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun showScreenshotFloatingButton(fromRestore: Boolean = false) {
        val ctx = requireContext()

        // ✅ 没权限：不要 emit shown，直接告诉 Flutter “没启动”
        if (!Settings.canDrawOverlays(ctx)) {
            setScreenshotFloatingEnabled(false)

            FlutterBridge.emitEvent(mapOf("type" to "screenshot_floating_hidden"))
            FlutterBridge.emitEvent(
                mapOf(
                    "type" to "screenshot_floating",
                    "enabled" to false,
                    "reason" to "no_overlay_permission"
                )
            )
            return
        }

        val intent = Intent(ctx, ScreenshotFloatingService::class.java)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a background start must use startForegroundService, and the service
                // must then call startForeground.
                ContextCompat.startForegroundService(ctx, intent)
            } else {
                ctx.startService(intent)
            }

            // ✅ 标记已开启（用于系统杀掉后恢复）
            setScreenshotFloatingEnabled(true)

            // ✅ 延迟 300ms 再校验服务状态，避免“秒闪”误判
            Handler(Looper.getMainLooper()).postDelayed({
                val alive = isScreenshotFloatingServiceAlive()

                FlutterBridge.emitEvent(
                    mapOf("type" to if (alive) "screenshot_floating_shown" else "screenshot_floating_hidden")
                )
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "screenshot_floating",
                        "enabled" to alive,     // ✅ 真正以服务是否存活为准
                        "fromRestore" to fromRestore
                    )
                )
            }, 300)

        } catch (t: Throwable) {
            // ✅ 启动失败：回滚开关
            setScreenshotFloatingEnabled(false)

            FlutterBridge.emitEvent(mapOf("type" to "screenshot_floating_hidden"))
            FlutterBridge.emitEvent(
                mapOf(
                    "type" to "screenshot_floating",
                    "enabled" to false,
                    "reason" to (t.message ?: "start_failed")
                )
            )
        }
    }
    private fun hideScreenshotFloatingButton() {
        val ctx = requireContext()

        val intent = Intent(ctx, ScreenshotFloatingService::class.java)
        // Stop failures are ignored, and the switch is cleared and hidden events sent in every
        // case.
        try { ctx.stopService(intent) } catch (_: Throwable) {}

        setScreenshotFloatingEnabled(false)

        FlutterBridge.emitEvent(mapOf("type" to "screenshot_floating_hidden"))
        FlutterBridge.emitEvent(mapOf("type" to "screenshot_floating", "enabled" to false))
    }

    private fun showScreenshotQuickNotification() {
        val ctx = requireContext()
        ensureNotificationChannel()

        // ✅ Android 13+ 没权限：直接回 Flutter false（别假装成功）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ok = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!ok) {
                FlutterBridge.emitEvent(
                    mapOf(
                        "type" to "screenshot_quick_noti",
                        "enabled" to false,
                        "reason" to "no_post_notifications_permission"
                    )
                )
                return
            }
        }

        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.packageName)

        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // A tap relaunches the app with "openScreenshotBill". The resume handler or
        // consumeStartupNavIntent then starts ScreenshotBillFlow.detectOnce.
        intent.putExtra("ab.action", "openScreenshotBill")

        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Fixed request code 991 with FLAG_UPDATE_CURRENT, so adding the quick action again reuses
        // and refreshes the same PendingIntent.
        val pi = PendingIntent.getActivity(ctx, 991, intent, piFlags)

        val icon = ctx.applicationInfo.icon
        val notification = NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle("截屏记账")
            .setContentText("点击开始截图记账")
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()

        try {
            // Dart is told "enabled" only after notify returns. A thrown error is reported with
            // its message instead.
            NotificationManagerCompat.from(ctx).notify(SCREENSHOT_QUICK_NOTI_ID, notification)
            FlutterBridge.emitEvent(mapOf("type" to "screenshot_quick_noti", "enabled" to true))
        } catch (t: Throwable) {
            FlutterBridge.emitEvent(
                mapOf(
                    "type" to "screenshot_quick_noti",
                    "enabled" to false,
                    "reason" to (t.message ?: "notify_failed")
                )
            )
        }
    }

    private fun cancelScreenshotQuickNotification() {
        val ctx = requireContext()
        try {
            NotificationManagerCompat.from(ctx).cancel(SCREENSHOT_QUICK_NOTI_ID)
        } catch (_: Throwable) {
        }
        // Reports disabled even if cancel threw.
        FlutterBridge.emitEvent(mapOf("type" to "screenshot_quick_noti", "enabled" to false))
    }

    /**
     * Uses the "flutter."-prefixed key in the shared_preferences file, so the Dart side sees the
     * same switch that restoreScreenshotFloatingIfNeeded reads.
     */
    private fun setScreenshotFloatingEnabled(enabled: Boolean) {
        requireContext()
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putBoolean("flutter.screenshot_floating_enabled", enabled)
            .apply()
    }

    private fun isScreenshotFloatingEnabled(): Boolean {
        val prefs = requireContext().getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_MULTI_PROCESS
        )
        // Defaults to off, so a fresh install never auto-restores the button.
        return prefs.getBoolean("flutter.screenshot_floating_enabled", false)
    }

    private fun isScreenshotFloatingServiceAlive(): Boolean {
        val ctx = requireContext()
        return try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // getRunningServices is matched by class name of ScreenshotFloatingService. If the
            // call throws, the service's own static isRunning flag is used instead.
            am.getRunningServices(Int.MAX_VALUE).any {
                it.service.className == ScreenshotFloatingService::class.java.name
            }
        } catch (_: Throwable) {
            // ✅兜底：极少数 ROM/权限受限时，用内存标记
            ScreenshotFloatingService.isRunning
        }
    }

}
