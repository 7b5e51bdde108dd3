package com.telnetor.bill.app.plugins

import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 15: Kuaishou attribution on flutter_magnet_kit, seen through the TurboAgent stand-in's log. */
@RunWith(RobolectricTestRunner::class)
class MagnetKitTest {
    @Test fun initAndReportsReachTurboAgent() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartPlayer(act.flutterEngine!!)
        val init = mapOf("appId" to "90012", "appName" to "记账", "appChannel" to "huawei", "oaId" to "oaid-77", "enableLog" to true)
        assertEquals("success null", dart.call(CHANNEL, "init", init).toString())
        // MagnetSdk lives for the process: a second init keeps the first config.
        dart.call(CHANNEL, "init", mapOf("appId" to "other"))
        // Dart may send a whole amount as an int.
        dart.call(CHANNEL, "reportPurchase", mapOf("amount" to 12))
        dart.call(CHANNEL, "reportEvent", mapOf("event" to "open_vip"))
        assertEquals(
            listOf(
                "init appId=90012 appName=记账 appChannel=huawei enableDebug=true oaid=oaid-77",
                "onPay amount=12.0",
                "reportKeyPathOptimization event=open_vip"
            ),
            ShadowLog.getLogsForTag("TurboAgent").map { it.msg }
        )
    }

    private companion object {
        const val CHANNEL = "flutter_magnet_kit"
    }
}
