/*
 * Feeds built accessibility windows from payment apps into SelectToSpeakService and checks which
 * addBill calls reach Dart on MainActivity's engine, with their price, source, order id and time.
 * page() builds a root with one text child per string. show() installs it as the active window,
 * raises a window-state event for a package, and returns every addBill recorded so far, so counts
 * add up within a test. Sending depends on the auto-record switch and the per-package switch,
 * which tests flip through the same method channel Dart uses.
 */
package com.telnetor.bill.app.autobill

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectToSpeakServiceTest {
    private val channel = "com.telnetor.bill/auto_bill"
    private lateinit var act: MainActivity
    private lateinit var dart: DartPlayer
    private lateinit var service: SelectToSpeakService

    /**
     * answer(channel) makes the DartPlayer record and answer the app's calls, so the service's
     * addBill calls land in dart.invokes.
     */
    @Before fun start() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartPlayer(act.flutterEngine!!)
        dart.answer(channel)
        service = Robolectric.setupService(SelectToSpeakService::class.java)
    }

    /** The other app's window as the device hands it over: a root node with one text node each. */
    private fun page(vararg texts: String, rootDesc: String? = null): AccessibilityNodeInfo {
        val root = AccessibilityNodeInfo.obtain()
        root.contentDescription = rootDesc
        for (t in texts) shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = t })
        return root
    }

    /** Shows [root] as the active window of [pkg], raises a window event, returns the bills sent to Dart. */
    private fun show(pkg: String, root: AccessibilityNodeInfo): List<Map<*, *>> {
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // The result holds all addBill calls so far, not only those caused by this event.
        return dart.invokes.filter { it.second.method == "addBill" }.map { it.second.arguments as Map<*, *> }
    }

    private fun autoRecordOn() = dart.call(channel, "setAutoRecordOpen", true)

    /**
     * A getter, so each use builds fresh nodes: a payment-success page with an amount after a
     * currency sign and a merchant line.
     */
    private val wxPay get() = page("支付成功", "￥25.80", "星巴克", "完成")

    @Test fun wechatPaymentPageReachesDartAsAddBill() {
        autoRecordOn()
        val before = System.currentTimeMillis()
        // A payment is an expense: 25.80 is sent as -25.80 with source wechat. Sending stamps
        // lastBillSendTime with the current time.
        val bill = show("com.tencent.mm", wxPay).single()
        assertEquals("-25.80", bill["price"])
        assertEquals("wechat", bill["source"])
        assertTrue((bill["priceDesc"] as String).contains("转账给他人"))
        assertTrue(SelectToSpeakService.lastBillSendTime >= before)
    }

    @Test fun switchesOffSendNothing() {
        assertEquals(0, show("com.tencent.mm", wxPay).size) // main switch never set: off
        autoRecordOn()
        dart.call(channel, "setPackageEnabled", mapOf("pkg" to "com.tencent.mm", "enabled" to false))
        // A disabled package blocks the page even with the main switch on. Re-enabling it lets the
        // same page through, giving the first and only bill.
        assertEquals(0, show("com.tencent.mm", wxPay).size)
        dart.call(channel, "setPackageEnabled", mapOf("pkg" to "com.tencent.mm", "enabled" to true))
        assertEquals(1, show("com.tencent.mm", wxPay).size)
    }

    @Test fun unsupportedPackageSendsNothing() {
        autoRecordOn()
        // The same page under a package outside the handled apps is ignored.
        assertEquals(0, show("com.android.chrome", wxPay).size)
    }

    @Test fun samePageTwiceSendsOnce() {
        autoRecordOn()
        show("com.tencent.mm", wxPay)
        // Showing an identical page again adds nothing, so the list stays at one.
        assertEquals(1, show("com.tencent.mm", wxPay).size)
        // the same holds for a page only WxLegacyFallback reads
        show("com.tencent.mm", wxFallbackPage())
        // The total of two is the first bill plus one from the fallback page; repeating the
        // fallback page adds none.
        assertEquals(2, show("com.tencent.mm", wxFallbackPage()).size)
    }

    // ---- WeChat (WxParser, then WxLegacyFallback) ----

    @Test fun wechatRefundIsIncomeWithOrderId() {
        autoRecordOn()
        // A refund shows -30.00 but is income, so the sign is dropped to 30.00. The value after
        // the order-number label becomes orderId, and the line after the refund-time label becomes
        // payTime.
        val bill = show("com.tencent.mm", page("美团外卖", "-30.00", "退款成功", "退款时间", "2024年05月01日 12:00:00",
            "商户", "美团", "单号", "4200001")).single()
        assertEquals("30.00", bill["price"])
        assertEquals("4200001", bill["orderId"])
        assertEquals("2024年05月01日 12:00:00", bill["payTime"])
    }

    @Test fun wechatRedPacketReceivedIsIncome() {
        autoRecordOn()
        // A received red packet, with the amount and the unit in separate nodes, is income and
        // sent unsigned.
        assertEquals("8.88", show("com.tencent.mm", page("张三的红包", "恭喜发财", "8.88", "元", "已存入零钱")).single()["price"])
    }

    @Test fun wechatPendingTransferIsNoBill() {
        autoRecordOn()
        // A transfer still waiting to be received sends no bill, even though the page shows an
        // amount.
        assertEquals(0, show("com.tencent.mm", page("待你收款", "￥100.00", "收款", "转账时间", "2024年05月01日 12:00:00")).size)
    }

    // A container described as a whole puts its description first, so WxParser misses the amount;
    // the leaf-only fallback reads it.
    private fun wxFallbackPage() = page("超市", "-42.50", "支付成功", "支付时间", "2024年05月01日 09:00:00", rootDesc = "账单详情")

    @Test fun wechatPageWxParserMissesGoesThroughFallback() {
        autoRecordOn()
        // The fallback keeps the expense sign and the wechat source.
        val bill = show("com.tencent.mm", wxFallbackPage()).single()
        assertEquals("-42.50", bill["price"])
        assertEquals("wechat", bill["source"])
    }

    // ---- Alipay ----

    @Test fun alipayDetailPaymentIsExpense() {
        autoRecordOn()
        // The amount follows an expense prefix inside the same node and becomes -12.50. The digits
        // after the order label become orderId.
        val bill = show("com.eg.android.AlipayGphone", page("肯德基", "支出12.50", "交易成功", "订单号2024050122001", "账单详情")).single()
        assertEquals("-12.50", bill["price"])
        assertEquals("2024050122001", bill["orderId"])
        assertEquals("alipay", bill["source"])
        // A thousands separator is part of the amount.
        assertEquals("-1234.00", show("com.eg.android.AlipayGphone", page("苹果", "支出1,234.00", "交易成功", "账单详情")).last()["price"])
    }

    @Test fun alipayRefundIsIncome() {
        autoRecordOn()
        // The on-screen -20.00 on a refund page becomes income 20.00.
        assertEquals("20.00", show("com.eg.android.AlipayGphone", page("饿了么", "-20.00", "退款成功", "账单详情")).single()["price"])
    }

    @Test fun alipayRedPacketReceivedIsIncome() {
        autoRecordOn()
        // An amount with a unit suffix in the same node is read and sent unsigned as income.
        assertEquals("6.66", show("com.eg.android.AlipayGphone", page("李四发的红包", "恭喜发财", "6.66元", "领取成功，已存入余额")).single()["price"])
    }

    @Test fun alipayOtherPageIsNoBill() {
        autoRecordOn()
        // A home page with no bill fields sends nothing.
        assertEquals(0, show("com.eg.android.AlipayGphone", page("首页", "扫一扫", "收付款")).size)
    }

    // ---- UnionPay ----

    @Test fun unionPayPaymentIsExpense() {
        autoRecordOn()
        // The payment time is cut from the text after the creation-time label within the same
        // node.
        val bill = show("com.unionpay", page("支付成功", "¥30.00", "便利店", "创建时间 2024年05月01日 12:00:00", "完成")).single()
        assertEquals("-30.00", bill["price"])
        assertEquals("unionpay", bill["source"])
        assertEquals("2024年05月01日 12:00:00", bill["payTime"])
    }

    @Test fun unionPayDetailPageReadsAmountAfterTitle() {
        autoRecordOn()
        // On a detail page the amount is read from the node after the title and merchant. The
        // expense prefix and unit suffix are stripped, giving -12.00.
        assertEquals("-12.00", show("com.unionpay", page("账单详情", "便利店", "支出12.00元", "交易成功")).single()["price"])
    }

    @Test fun unionPayOtherPageIsNoBill() {
        autoRecordOn()
        // An amount on a page that is neither a payment result nor a detail page is ignored.
        assertEquals(0, show("com.unionpay", page("首页", "扫一扫", "¥30.00")).size)
    }

    @Test fun isAccessibilityServiceRunningFollowsTheSystem() {
        // The answer follows the system's running-services list: false while it is empty, true
        // once it holds this service's component.
        assertEquals(false, dart.call(channel, "isAccessibilityServiceRunning").value)
        val am = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(act, SelectToSpeakService::class.java)
        }))
        assertEquals(true, dart.call(channel, "isAccessibilityServiceRunning").value)
    }
}
