package com.telnetor.bill.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.telnetor.bill.app.example.DartPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AutoBillFloatingCardTest {
    private val ch = "com.telnetor.bill/auto_bill"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartPlayer
    private lateinit var controller: ActivityController<MainActivity>

    private val wm get() = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /** Overlay windows; the activity's own window is left out. */
    private fun cards(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(wm).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun touch(v: View, action: Int, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, y, 0))
    }

    @Before fun setUp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartPlayer(controller.get().flutterEngine!!)
        dart.listen("$ch/events")
        shadowOf(app).clearNextStartedActivities()
    }

    // The card object outlives a test: a card left on screen is taken down with its window.
    @After fun tearDown() = cards().forEach { wm.removeViewImmediate(it) }

    @Test fun billNotificationShowsCardAndTapOpensBill() {
        ShadowSettings.setCanDrawOverlays(true)
        dart.call(ch, "billNotification", mapOf(
            "id" to "42", "price" to "-12.50", "category" to "餐饮", "priceDesc" to "午饭"))
        ShadowLooper.idleMainLooper()
        val card = cards().single()
        assertTrue(texts(card).joinToString(), texts(card).any { "金额：12.50元" in it && "午饭" in it })

        touch(card, MotionEvent.ACTION_DOWN, card.height / 2f)
        touch(card, MotionEvent.ACTION_UP, card.height / 2f)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(mapOf("type" to "notification_click", "action" to "openBillDetail", "id" to "42")),
            dart.eventsOfType("notification_click"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("openBillDetail", started.getStringExtra("ab.action"))
        assertEquals(app.packageName, started.component?.packageName)
        assertTrue(cards().isEmpty())

        // The running app gets the tap's intent and sends the bill id on resume, once.
        controller.pause().newIntent(started).resume()
        controller.pause().resume()
        assertEquals(listOf("42", "42"), dart.eventsOfType("notification_click").map { it["id"] })
    }

    @Test fun overLimitCardShowsAtMostOncePerMinute() {
        ShadowSettings.setCanDrawOverlays(true)
        dart.call(ch, "not_report_count", mapOf("title" to "次数用完", "cta" to "立即开通",
            "bannerAsset" to "assets/images/missing.png"))
        ShadowLooper.idleMainLooper()
        val card = cards().single()
        assertTrue(texts(card).containsAll(listOf("次数用完", "立即开通")))
        // The banner asset is not packaged, so the card shows without it.
        assertTrue(((card as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) !is ImageView)

        touch(card, MotionEvent.ACTION_DOWN, card.height / 2f)
        touch(card, MotionEvent.ACTION_UP, card.height / 2f)
        ShadowLooper.idleMainLooper()
        assertEquals("openVip", shadowOf(app).nextStartedActivity.getStringExtra("ab.action"))

        // The throttle reads the wall clock (app classes are not instrumented): a call right after
        // is within the minute and shows nothing.
        dart.call(ch, "not_report_count", mapOf("title" to "again"))
        assertTrue(cards().isEmpty())
    }

    @Test fun withoutOverlayBillGoesToSystemNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dart.call(ch, "billNotification", mapOf("id" to "7", "price" to "-3.00", "category" to "交通"))
        assertTrue(cards().isEmpty())
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("已自动记账：", shadowOf(n).contentTitle)
        assertTrue(shadowOf(n).contentText.startsWith("金额：3.00元"))

        // A newer bill's notification leaves the older one's tap on its own bill.
        Thread.sleep(2)
        dart.call(ch, "billNotification", mapOf("id" to "8", "price" to "-4.00"))
        assertEquals("7", shadowOf(n.contentIntent).savedIntent.getStringExtra("ab.id"))
    }

    @Test fun swipeUpClosesCardWithoutActing() {
        ShadowSettings.setCanDrawOverlays(true)
        dart.call(ch, "billNotification", mapOf("id" to "1", "price" to "-1.00"))
        ShadowLooper.idleMainLooper()
        val card = cards().single()
        // Starts on the card's body and stays on it, past the 30 dp edge (mdpi: 30 px).
        val y = (card as ViewGroup).getChildAt(0).bottom - 1f
        touch(card, MotionEvent.ACTION_DOWN, y)
        touch(card, MotionEvent.ACTION_MOVE, y - 35)
        touch(card, MotionEvent.ACTION_UP, y - 35)
        ShadowLooper.idleMainLooper()

        assertTrue(cards().isEmpty())
        assertTrue(dart.eventsOfType("notification_click").isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
