package com.telnetor.bill.app.example

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telnetor.bill.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric (the Android host here) and plays the Dart side
 * from a calls file, one call a line: `channel method [arguments as JSON]`. It prints each reply,
 * every event and every call into Dart, and each activity, service, overlay window and notification
 * Android was asked for meanwhile. It plays Android's part for the app's own services: a started one
 * is created and given the start command, a stopped one is destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class PlayCalls {
    private val eventChannels = listOf("com.telnetor.bill/auto_bill/events", "flutter_xf_event", "multi_login_kit/events")
    private val methodChannels = listOf("com.telnetor.bill/auto_bill", "flutter_xunfei", "flutter_magnet_kit",
        "flutter_pangle_track_kit", "multi_login_kit/methods")

    @Test
    fun play() {
        val app = RuntimeEnvironment.getApplication() as Application
        // The device's settings, as a user who set the app up: notifications and the overlay allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        println("device: notifications and overlay allowed")

        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val dart = DartPlayer(controller.get().flutterEngine!!) { println(it) }
        eventChannels.forEach(dart::listen)
        methodChannels.forEach(dart::answer)
        controller.start().resume().visible()
        report(app)

        for (line in File(System.getProperty("calls")!!).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            val args = parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
            println("call   ${parts[0]} ${parts[1]} ${args ?: ""}")
            println("reply  ${dart.call(parts[0], parts[1], args)}")
            report(app)
        }
    }

    private val shown = mutableSetOf<android.app.Notification>()

    /** Lets pending main-thread work run, then prints what Android was asked to start or show. */
    private fun report(app: Application) {
        runServices(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        runServices(app)
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            println("start  activity ${intent.component?.className ?: intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
        }
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        views.filter { shownViews.add(it) }.map { texts(it) }.filter { it.isNotEmpty() }
            .forEach { println("window ${it.joinToString(" | ")}") }
        shownViews.filter { it !in views }.forEach { println("gone   window ${texts(it).joinToString(" | ")}") }
        shownViews.retainAll(views.toSet())
        // The attribution SDKs are plain stand-ins that log what they are given.
        ShadowLog.getLogs().drop(logsSeen).filter { it.tag in sdkTags }.forEach { println("sdk    ${it.tag}: ${it.msg}") }
        logsSeen = ShadowLog.getLogs().size
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        posted.filter { shown.add(it) }.forEach {
            println("notify ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /**
     * Android's part for the app's own services: creates a started one, destroys a stopped one,
     * and lists those running in ActivityManager.
     */
    private fun runServices(app: Application) {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            println("start  service ${intent.component?.className} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            println("stop   service ${intent.component?.className}")
            services.remove(intent.component?.className)?.destroy()
        }
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { name ->
            println("stop   service $name (by itself)")
            services.remove(name)!!.destroy()
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, it) }
        })
    }

    private val shownViews = mutableSetOf<View>()
    private val sdkTags = setOf("TurboAgent", "BDConvert", "ConvertReportHelper")
    private var logsSeen = 0

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ImageView -> listOf("[image]")
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun fromJson(v: Any?): Any? = when (v) {
        JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
        else -> v
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("calls", File(args.firstOrNull() ?: "example/calls.txt").absolutePath)
            val result = JUnitCore.runClasses(PlayCalls::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
