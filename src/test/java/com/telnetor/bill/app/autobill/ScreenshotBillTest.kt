/*
 * Starts a screenshot detection through each entry point: quick-settings tile, capture-permission
 * request, floating button and ongoing quick-action notification. Every path must end in the same
 * addBill for the bill page set before each test. Services and activities the app starts are read
 * back from the shadowed application and built by hand, as the system would run them. The
 * DeviceScreen shadows make a granted capture draw the page. assertBillAdded waits for the result
 * and checks that the single text event names the entry point as its source.
 */
package com.telnetor.bill.app.autobill

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Jobs 6, 7 and 12: a bill page on the device's screen becomes an addBill call in Dart. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceScreen.ShadowProjectionManager::class, DeviceScreen.ShadowProjection::class])
class ScreenshotBillTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var main: ActivityController<MainActivity>
  private lateinit var dart: DartPlayer

  /**
   * Every test shows this detail page, so each path must yield amount -25.80 and the merchant hint
   * from the merchant line.
   */
  @Before fun showBillPage() {
    main = Robolectric.buildActivity(MainActivity::class.java).setup()
    dart = DeviceScreen.dartOf(main.get())
    DeviceScreen.page = listOf("账单详情", "-25.80", "交易成功", "付款方式 余额宝", "商户全称 星光便利店")
  }

  /**
   * single() fails if detection ran twice, so each path must produce exactly one text event and
   * one addBill.
   */
  private fun assertBillAdded(source: String) {
    DeviceScreen.awaitResult(dart)
    assertEquals(source, dart.eventsOfType("screenshot_ocr_text").single()["source"])
    val bill = dart.invokes.map { it.second }.single { it.method == "addBill" }.arguments as Map<*, *>
    assertEquals("-25.80", bill["amount"])
    assertEquals("星光便利店", bill["merchantHint"])
  }

  /** Runs the service the app started, as Android would. */
  private fun runStartedCaptureService(): Intent {
    // nextStartedService consumes the next recorded service start. Creating the service and giving
    // it a start command is what runs the capture.
    val intent = shadowOf(app).nextStartedService
    assertEquals(ScreenCaptureForegroundService::class.java.name, intent.component!!.className)
    Robolectric.buildService(ScreenCaptureForegroundService::class.java, intent).create().startCommand(0, 1)
    return intent
  }

  @Test fun tileTrampolineDetectsBillPage() {
    // With the grant already stored, the trampoline leads to the capture service. The main looper
    // is advanced 250 ms so that work posted with a delay has run before the started service is
    // read back.
    ScreenCaptureStore.save(Activity.RESULT_OK, Intent())
    Robolectric.buildActivity(ScreenshotTileTrampolineActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    runStartedCaptureService()
    assertBillAdded("qs_tile")
  }

  @Test fun captureGrantIsAskedAndRetried() {
    // Each round calls detectOnce without a usable grant. That emits screenshot_need_permission
    // for the source and starts ScreenCapturePermissionActivity, which asks for the capture
    // through startActivityForResult. Feeding back either result must finish that activity.
    fun askGrant(resultCode: Int) {
      ScreenshotBillFlow.detectOnce(app, "test")
      assertEquals("test", dart.eventsOfType("screenshot_need_permission").last()["source"])
      val ask = shadowOf(app).nextStartedActivity
      assertEquals(ScreenCapturePermissionActivity::class.java.name, ask.component!!.className)
      val perm = Robolectric.buildActivity(ScreenCapturePermissionActivity::class.java, ask).setup().get()
      val capture = shadowOf(perm).nextStartedActivityForResult
      shadowOf(perm).receiveResult(capture.intent, resultCode, Intent())
      assertTrue(perm.isFinishing)
    }

    // A cancelled request emits one screenshot_permission_denied event for the source.
    askGrant(Activity.RESULT_CANCELED)
    assertEquals("test", dart.eventsOfType("screenshot_permission_denied").single()["source"])

    // After an accepted request, the retry runs with the source suffixed _after_permission. That
    // source is carried as the service intent's source extra and reported in the text event.
    askGrant(Activity.RESULT_OK)
    assertEquals("test_after_permission", runStartedCaptureService().getStringExtra("source"))
    assertBillAdded("test_after_permission")
  }

  @Test fun floatingButtonShowsDetectsAndHides() {
    // Showing the button needs overlay permission. The call records the switch as enabled and
    // starts ScreenshotFloatingService, whose create() adds an ImageView window.
    ShadowSettings.setCanDrawOverlays(true)
    dart.call("com.telnetor.bill/auto_bill", "screenshot_show_floating_button")
    assertEquals(true, dart.call("com.telnetor.bill/auto_bill", "isScreenshotFloatingEnabled").value)
    val intent = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(ScreenshotFloatingService::class.java, intent).create()
    val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
    val button = wm.views.single { it is ImageView }

    // Clicking the button reaches addBill with no service run by hand, unlike the tile and grant
    // paths.
    ScreenCaptureStore.save(Activity.RESULT_OK, Intent())
    button.performClick()
    assertBillAdded("floating_button")

    // Hiding stops the service and clears the switch, but the button leaves the window manager
    // only when the service is destroyed.
    dart.call("com.telnetor.bill/auto_bill", "screenshot_hide_floating_button")
    assertEquals(ScreenshotFloatingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(false, dart.call("com.telnetor.bill/auto_bill", "isScreenshotFloatingEnabled").value)
    service.destroy()
    assertTrue(wm.views.none { it === button })
  }

  @Test fun quickActionNotificationTapDetects() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // The quick action is an ongoing notification, found by its FLAG_ONGOING_EVENT bit. Its tap
    // intent carries ab.action=openScreenshotBill.
    dart.call("com.telnetor.bill/auto_bill", "screenshot_add_quick_action")
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    val notification = nm.allNotifications.single { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }

    ScreenCaptureStore.save(Activity.RESULT_OK, Intent())
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals("openScreenshotBill", tap.getStringExtra("ab.action"))
    // The tap reaches the running singleTop activity: paused, handed the intent, resumed.
    main.pause().newIntent(tap).resume()
    assertBillAdded("quick_notification")
  }
}
