/*
 * These tests check, under Robolectric, that calls on the flutter_pangle_track_kit method channel
 * reach the ByteDance conversion classes. Those classes write each call to Log, so the tests
 * compare the messages logged under the "ConvertReportHelper" and "BDConvert" tags. DartPlayer
 * plays the Dart side over the engine of a MainActivity built fresh for each test. Purchase and
 * custom events go to ConvertReportHelper, and initSDK goes to BDConvert.init.
 */
package com.telnetor.bill.app.plugins

import android.provider.Settings
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 16: ByteDance conversion on flutter_pangle_track_kit, seen through the stand-ins' logs. */
@RunWith(RobolectricTestRunner::class)
class PangleTrackKitTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and engine.
     * setup() runs onCreate, where FlutterActivity calls configureFlutterEngine, so the channels
     * exist before get() returns.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartPlayer(act.flutterEngine!!)

    /**
     * Messages come back in the order they were logged. Robolectric resets ShadowLog between
     * tests, so a test sees only its own lines.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test fun purchaseAndCustomEventReachConvertReportHelper() {
        val purchase = mapOf(
            "productType" to "vip", "productName" to "年卡", "productId" to "vip_year", "quantity" to 1L,
            "payMethod" to "wechat", "currency" to "CNY", "success" to true, "amount" to 68
        )
        // reportPurchase answers success with no value.
        assertEquals("success null", dart.call(CHANNEL, "reportPurchase", purchase).toString())
        // The nested params map arrives as a JSON object whose text keeps the insertion order,
        // source before count.
        dart.call(CHANNEL, "reportCustomEvent", mapOf("event" to "add_bill", "params" to mapOf("source" to "voice", "count" to 3)))
        assertEquals(
            listOf(
                "onEventPurchase type=vip name=年卡 id=vip_year quantity=1 payMethod=wechat currency=CNY success=true amount=68",
                "onEventV3 event=add_bill params={\"source\":\"voice\",\"count\":3}"
            ),
            logs("ConvertReportHelper")
        )
    }

    @Test fun missingValuesTakeTheirDefaults() {
        // Only productId and amount are given. The expected line shows the defaults: empty
        // strings, quantity 0, success false and currency ¥.
        dart.call(CHANNEL, "reportPurchase", mapOf("productId" to "p1", "amount" to 6))
        // A param whose value is null is left out of the JSON, so only "b" remains.
        dart.call(CHANNEL, "reportCustomEvent", mapOf("event" to "e1", "params" to mapOf("a" to null, "b" to "x")))
        dart.call(CHANNEL, "reportCustomEvent", mapOf("event" to "e2"))
        // The missing params map in the "e2" event gives an empty JSON object rather than null.
        assertEquals(
            listOf(
                "onEventPurchase type= name= id=p1 quantity=0 payMethod= currency=¥ success=false amount=6",
                "onEventV3 event=e1 params={\"b\":\"x\"}",
                "onEventV3 event=e2 params={}"
            ),
            logs("ConvertReportHelper")
        )
    }

    @Test fun initSendsTheLaunchEventUnlessToldNot() {
        // The Android ID callback returns this value, and it shows up as androidId=a1b2 in the
        // init line.
        Settings.Secure.putString(act.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        // With no arguments, autoSendLaunchEvent defaults to true, so this init logs twice: the
        // init line and sendLaunchEvent.
        dart.call(CHANNEL, "initSDK")
        dart.call(CHANNEL, "initSDK", mapOf("autoSendLaunchEvent" to false))
        val log = logs("BDConvert")
        // There are three lines: two from the first init and only the init line from the second,
        // which sends no launch event.
        assertEquals(3, log.size)
        assertEquals(
            "init autoSendLaunchEvent=true enableLog=false playSessionEnable=true enableOAID=true " +
                "androidId=a1b2 oaid=custom_oaid_value activity=${MainActivity::class.java.name}",
            log[0]
        )
        assertEquals("sendLaunchEvent package=${act.packageName}", log[1])
        assertTrue(log[2].startsWith("init autoSendLaunchEvent=false"))
    }

    private companion object {
        const val CHANNEL = "flutter_pangle_track_kit"
    }
}
