package com.google.android.accessibility.selecttospeak

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import com.telnetor.bill.app.FlutterBridge
import com.telnetor.bill.app.autobill.core.BillRecord
import com.telnetor.bill.app.autobill.core.ParserRegistry
import com.telnetor.bill.app.autobill.parsers.AlipayParser
import com.telnetor.bill.app.autobill.parsers.UnionPayParser
import com.telnetor.bill.app.autobill.parsers.WxLegacyFallback
import com.telnetor.bill.app.autobill.parsers.WxParser
import com.telnetor.bill.app.autobill.utils.HashUtil
import com.telnetor.bill.app.autobill.utils.NodeWalker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's accessibility service: reads the bill pages of WeChat, Alipay and UnionPay and sends
 * each new bill to Dart as addBill.
 */
class SelectToSpeakService : AccessibilityService() {
    companion object {
        private const val WECHAT = "com.tencent.mm"
        private const val ALIPAY = "com.eg.android.AlipayGphone"
        private const val UNIONPAY = "com.unionpay"

        // Assigned from Java (BaseBill) as well, hence a plain static field.
        @JvmField
        var lastBillSendTime: Long = 0L
    }

    // Key of the last page sent; one bill page raises many events, and it is sent only once.
    private var lastKey: String? = null

    override fun onCreate() {
        super.onCreate()
        ParserRegistry.register(WECHAT, WxParser())
        ParserRegistry.register(ALIPAY, AlipayParser())
        ParserRegistry.register(UNIONPAY, UnionPayParser())
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pkg = event?.packageName?.toString()
        if (pkg == null || !ParserRegistry.supports(pkg)) return
        // Same store and keys as AutoBillPlugin's switches (the Dart shared_preferences layout).
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS)
        if (!prefs.getBoolean("flutter.auto_record_open", false)) return
        if (!prefs.getBoolean("flutter.$pkg", true)) return
        val root = rootInActiveWindow ?: return

        val record = ParserRegistry.parse(pkg, root, this)
        if (record != null) {
            // occurredAt is left out: without a time on the page it is the time of the event.
            val key = HashUtil.md5(record.app, record.title, record.amountCent, record.orderId, record.merchant)
            if (key == lastKey) return
            send(record)
            lastKey = key
        } else if (pkg == WECHAT) {
            // The fallback reports by itself, so its key is the page's texts.
            val key = HashUtil.md5(NodeWalker.collectTexts(root))
            if (key == lastKey) return
            if (WxLegacyFallback.tryParseAndReport(root, this)) {
                lastBillSendTime = System.currentTimeMillis()
                lastKey = key
            }
        }
    }

    private fun send(record: BillRecord) {
        val price = String.format(Locale.US, "%.2f", record.amountCent / 100.0)
        val payTime = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(Date(record.occurredAt))
        val tail = record.merchant?.takeIf { it.isNotBlank() && it !in record.title }
        FlutterBridge.invoke("addBill", mapOf(
            "price" to price,
            "priceDesc" to listOfNotNull(payTime, record.title, "${price}元", tail).joinToString("，"),
            "payTime" to payTime,
            "source" to when (record.app) { WECHAT -> "wechat"; ALIPAY -> "alipay"; else -> "unionpay" },
            "orderId" to record.orderId.orEmpty()
        ))
        lastBillSendTime = System.currentTimeMillis()
    }

    override fun onInterrupt() {}
}
