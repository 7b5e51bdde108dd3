/*
 * Drives the auto-bill method channel of a Robolectric-built MainActivity from a DartPlayer bound
 * to the activity's Flutter engine. The tests check the answers to calls, the events pushed on the
 * events channel, the settings pages started and the preferences written. Every test goes through
 * start() except the startup-navigation test, which builds the activity by hand. start() creates
 * the activity, attaches the DartPlayer and subscribes to the events channel before start and
 * resume, so events sent on the first resume are captured. Tests then change shadowed system state
 * and call again, or cycle pause and resume, to see the change arrive.
 */
package com.telnetor.bill.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

/** Jobs 1, 2, 3, 5, 8 and 11: AutoBillPlugin through MainActivity's engine and the Dart side. */
@RunWith(RobolectricTestRunner::class)
class AutoBillPluginTest {
    private val app = RuntimeEnvironment.getApplication() as Application
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartPlayer

    /**
     * The order matters: the engine exists only after create(), and listening must come before
     * resume() because the permission states are pushed on resume.
     */
    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        dart = DartPlayer(controller.get().flutterEngine!!)
        dart.listen(EVENTS)
        controller.start().resume()
    }

    /**
     * Every call goes to CHANNEL. The tests read value, ok and code from the result.
     */
    private fun call(method: String, args: Any? = null) = dart.call(CHANNEL, method, args)

    @Test
    fun pingAnswersPong() {
        start()
        assertEquals("pong", call("ping").value)
    }

    @Test
    fun permissionStatesAnswerAndArePushedOnResume() {
        start()
        // Overlay drawing is not granted yet, and the first resume has already pushed exactly one
        // overlay_changed event with enabled=false.
        assertEquals(false, call("isOverlayGranted").value)
        assertEquals(listOf(false), dart.eventsOfType("overlay_changed").map { it["enabled"] })

        ShadowSettings.setCanDrawOverlays(true)
        // A pause/resume cycle makes the activity re-read and push every state. The overlay list
        // grows to [false, true], and each of the four unchanged kinds also reaches two events. So
        // a state is sent on every resume, not only when it changes.
        controller.pause().resume()
        assertEquals(true, call("isOverlayGranted").value)
        assertEquals(listOf(false, true), dart.eventsOfType("overlay_changed").map { it["enabled"] })
        listOf("accessibility_changed", "notification_changed", "batteryopt_changed", "background_changed")
            .forEach { assertEquals(it, 2, dart.eventsOfType(it).size) }
    }

    @Test
    fun accessibilityEnabledNeedsTheSwitchAndTheWholeServiceEntry() {
        start()
        val resolver = app.contentResolver
        val own = ComponentName(app, SelectToSpeakService::class.java).flattenToString()
        // The service's own entry is in the list, but the accessibility master switch is unset, so
        // the answer is false: the list alone is not enough.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.A:$own")
        assertEquals(false, call("isAccessibilityEnabled").value)

        // With the switch at 1 and the entry still present, the answer turns true.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        assertEquals(true, call("isAccessibilityEnabled").value)

        // The own entry followed by extra text no longer counts. Whole entries are compared, not
        // prefixes, so the answer drops back to false.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${own}Extra")
        assertEquals(false, call("isAccessibilityEnabled").value)
    }

    @Test
    fun settingsPagesAreStarted() {
        start()
        // Seven entries; openAppDetails and openAutoStartSettings share an action, with the
        // default test manufacturer. nextStartedActivity consumes one recorded start per call, so
        // each call must start exactly one activity.
        val pages = mapOf(
            "openOverlayPermission" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "openAccessibilitySettings" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openPowerSavingSettings" to Settings.ACTION_BATTERY_SAVER_SETTINGS,
            "openAppDetails" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "requestIgnoreBatteryOptimizations" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "openAutoStartSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        for ((method, action) in pages) {
            assertEquals(method, true, call(method).ok)
            assertEquals(method, action, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun autoStartSettingsFollowTheManufacturer() {
        // With this manufacturer, the auto-start call starts an explicit vendor component, where
        // the default manufacturer gets the app-details action.
        ShadowBuild.setManufacturer("Xiaomi")
        start()
        call("openAutoStartSettings")
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
            shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun switchesAreStoredWhereDartReadsThem() {
        start()
        // This file name and the flutter. key prefix are where the Flutter shared_preferences
        // plugin stores values, so the switches written here are the ones Dart reads.
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A package switch that was never set reads as true. The getter takes a bare package
        // string, while the setter takes a map with pkg and enabled.
        assertEquals(true, call("getPackageEnabled", "com.tencent.mm").value)
        call("setPackageEnabled", mapOf("pkg" to "com.tencent.mm", "enabled" to false))
        assertEquals(false, prefs.getBoolean("flutter.com.tencent.mm", true))
        assertEquals(false, call("getPackageEnabled", "com.tencent.mm").value)

        // The auto-record switch defaults to false instead. Setting it also pushes one
        // auto_record_open_changed event carrying the new value.
        assertEquals(false, call("getAutoRecordOpen").value)
        call("setAutoRecordOpen", true)
        assertEquals(true, prefs.getBoolean("flutter.auto_record_open", false))
        assertEquals(true, call("getAutoRecordOpen").value)
        assertEquals(listOf(true), dart.eventsOfType("auto_record_open_changed").map { it["enabled"] })
    }

    @Test
    fun checkedArgumentsAnswerArgErrors() {
        start()
        // A map without pkg, or a non-string package, answers error code ARG. An unknown method
        // fails with no code at all.
        assertEquals("ARG", call("setPackageEnabled", mapOf("enabled" to true)).code)
        assertEquals("ARG", call("getPackageEnabled", 42).code)
        assertEquals(false, call("noSuchMethod").ok)
        assertNull(call("noSuchMethod").code)
    }

    @Test
    fun screenshotResultsPostNotifications() {
        // Posting needs the notification permission first. The success text embeds the amount
        // string as passed, and the failure text is the reason itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        call("screenshot_bill_success", mapOf("amount" to "25.80"))
        assertEquals("已记录金额：25.80 元", lastNotificationText())
        call("screenshot_bill_failed", mapOf("reason" to "未识别到金额"))
        assertEquals("未识别到金额", lastNotificationText())
    }

    /**
     * Reads the body (the android.text extra) of the most recently posted notification, so each
     * check sees only the latest result.
     */
    private fun lastNotificationText(): String {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).allNotifications.last().extras.getCharSequence("android.text").toString()
    }

    @Test
    fun startupNavigationIsConsumedOnce() {
        // The target travels in the ab.action and ab.id extras. The activity is only created, and
        // Dart pulls the target itself. The first call returns both values with the prefixes
        // dropped; the second returns null, so a route is handled once.
        val launch = Intent(app, MainActivity::class.java)
            .putExtra("ab.action", "openBillDetail").putExtra("ab.id", "7")
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).create()
        dart = DartPlayer(controller.get().flutterEngine!!)
        assertEquals(mapOf("action" to "openBillDetail", "id" to "7"), call("consumeStartupNavIntent").value)
        assertNull(call("consumeStartupNavIntent").value)
    }

    @Test
    fun notificationTapOnRunningAppIsSentOnResume() {
        start()
        // A tap while the app runs arrives as a new intent between pause and resume, and it is
        // sent as a notification_click on the next resume. A further pause/resume sends nothing,
        // so the intent is used up.
        controller.pause()
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("ab.action", "openVip"))
        controller.resume()
        assertEquals(listOf("openVip"), dart.eventsOfType("notification_click").map { it["action"] })
        controller.pause().resume()
        assertEquals(1, dart.eventsOfType("notification_click").size)
    }

    companion object {
        const val CHANNEL = "com.telnetor.bill/auto_bill"
        const val EVENTS = "com.telnetor.bill/auto_bill/events"
    }
}
