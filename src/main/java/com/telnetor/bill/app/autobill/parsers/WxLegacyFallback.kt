/*
 * Flattens an accessibility node tree into an ordered list of non-blank leaf strings, then
 * classifies the screen by searching that list for fixed phrases. The classification flags are
 * mutually exclusive and tested in a fixed priority order, so the first true flag picks the
 * extraction branch. Each branch takes an amount, time, description and sometimes an order number,
 * often from the entry right after a matched label. The result is reported through FlutterBridge,
 * and nowStr supplies the current time whenever no time is found.
 */
package com.telnetor.bill.app.autobill.parsers

import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.telnetor.bill.app.FlutterBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fallback WeChat bill parser: collects the leaf texts of the window
 * (contentDescription first, then getText) and reports the bill via
 * FlutterBridge.invoke("addBill").
 */
object WxLegacyFallback {
    private const val TAG = "WxLegacyFallback"

    /**
     * Returns false on a null root, an empty leaf list, the pay-confirm phrase, no matching flag,
     * a blank amount, or any exception while formatting or reporting, and returns true only after
     * FlutterBridge.invoke returns.
     */
    fun tryParseAndReport(root: AccessibilityNodeInfo?, ctx: Context): Boolean {
        if (root == null) return false
        val list = mutableListOf<String>()
        collectLeaves(root, list, 0)
        if (list.isEmpty()) return false

        // Pay confirm page
        if (findContaining(list, "待你收款") != null) return false

        // Red packet receive
        val isRp = findContaining(list, "的红包") != null && findContaining(list, "已存入零钱") != null
        // Red packet send
        val isRpSend = !isRp && findContaining(list, "的红包") != null && findContaining(list, "1个红包共") != null
        // Red packet return
        val isRpReturn = !isRp && !isRpSend && findContaining(list, "的红包") != null && findContaining(list, "等待对方领取") != null
        // Transfer waiting for the other side / refund
        val isTransferRefund = !isRp && !isRpSend && !isRpReturn &&
                (findContaining(list, "1天内对方未收款，将退还给你。提醒对方收款") != null) &&
                findContaining(list, "转账时间") != null
        // Any one of five time labels sets this flag, so the earlier flags must stay first: a
        // transfer-refund page also contains "转账时间" and would otherwise be read here.
        val isReceive = !isRp && !isRpSend && !isRpReturn && !isTransferRefund &&
                listOf("退款时间", "收款时间", "转账时间", "支付时间", "到账时间").any { findContaining(list, it) != null }
        // Pay confirm success
        val isDeduct = !isRp && !isRpSend && !isRpReturn && !isTransferRefund && !isReceive &&
                findContaining(list, "支付成功") != null &&
                findContaining(list, "完成") != null

        var priceStr = ""; var payTime = ""; var orderId = ""; var priceDesc = ""

        if (isRp) {
            // When "已存入零钱" sits at index 5 the amount is read from index 3; when no entry contains
            // it, indexOfFirst gives -1, the index becomes -3, getOrNull returns null and
            // findPrice is used instead.
            priceStr = list.getOrNull(list.indexOfFirst { it.contains("已存入零钱") } - 2)
                ?: findPrice(list, "元")?.replace("元", "")
                ?: ""
            payTime = nowStr()
            priceDesc = "领取了微信红包"
        } else if (isRpSend) {
            val desc = findContaining(list, "1个红包共") ?: return false
            // For "1个红包共12.50元" this takes "12.50元" after "共" and then cuts before the last "元",
            // leaving "12.50".
            priceStr = desc.substringAfter("共").substringBeforeLast("元").trim()
            payTime = nowStr()
            priceDesc = "发了一个红包"
        } else if (isRpReturn) {
            val desc = findContaining(list, "等待对方领取") ?: return false
            // The amount is the text between the first "额" and the next "元".
            priceStr = desc.substringAfter("额").substringBefore("元").trim()
            payTime = nowStr()
            priceDesc = "发了一个红包"
        } else if (isTransferRefund) {
            priceStr = findPrice(list, "¥") ?: return false
            // Every minus is stripped and one is prefixed, so "¥-8.00" and "¥8.00" both become
            // "-8.00".
            priceStr = "-" + priceStr.replace("¥", "").replace("-", "")
            // The first entry containing both "日" and "月" is used as the date text.
            payTime = findContainingBoth(list, "日", "月") ?: nowStr()
            priceDesc = "转账给他人"
        } else if (isReceive) {
            priceDesc = "转账给他人"
            // The amount is assumed to be at index 1; "¥1,234.50" becomes 1234.5 and then
            // "1234.5". Zero or unparseable text aborts the parse.
            priceStr = list.getOrNull(1)?.replace("¥", "") ?: ""
            val price = priceStr.replace(",", "").toDoubleOrNull() ?: 0.0
            if (price == 0.0) return false
            priceStr = price.toString()

            val nodeGoods = findContaining(list, "商品")
            val goodsIdx = list.indexOfFirst { it.contains("商品") }
            val goods = if (nodeGoods != null && goodsIdx >= 0 && goodsIdx + 1 < list.size)
                "，${list[goodsIdx + 1]}" else ""
            val nodeShop = findContaining(list, "商户")
            val shopIdx = list.indexOfFirst { it.contains("商户") }
            val shop = if (nodeShop != null && shopIdx >= 0 && shopIdx + 1 < list.size)
                "，${list[shopIdx + 1]}" else ""
            // The prefix is the first entry, followed by the entries after the "商户" and "商品"
            // labels when they exist, each joined with a full-width comma.
            val wxAccount = list.firstOrNull() ?: "微信账单"
            val prefix = "$wxAccount$shop$goods"

            if (findContaining(list, "你已收款，资金已存入零钱") != null
                || findContaining(list, "转账-来自") != null
            ) {
                payTime = findContaining(list, "收款时间")?.substringAfter("收款时间")?.trim()
                    ?: findContaining(list, "到账时间")?.substringAfter("到账时间")?.trim()
                    ?: nowStr()
                priceDesc = "收到他人转账"
            } else if (findContaining(list, "转账-转给") != null) {
                // Here the time is the entry after the label, not the rest of the label's own
                // entry.
                val idx = list.indexOfFirst { it.contains("转账时间") }
                payTime = if (idx >= 0 && idx + 1 < list.size) list[idx + 1] else nowStr()
            } else if (findContaining(list, "更多信息") != null
                && findContaining(list, "已收款") != null
                && findContaining(list, "转账时间") != null) {
                val idx = list.indexOfFirst { it.contains("转账时间") }
                payTime = if (idx >= 0 && idx + 1 < list.size) list[idx + 1] else nowStr()
            } else {
                // This fallback matches any entry containing "时间" and is the only branch that uses
                // the account/shop/goods prefix as the description.
                val idx = list.indexOfFirst { it.contains("时间") }
                payTime = if (idx >= 0 && idx + 1 < list.size) list[idx + 1] else nowStr()
                priceDesc = prefix
            }

            val orderIdx = list.indexOfFirst { it.contains("单号") }
            if (orderIdx >= 0 && orderIdx + 1 < list.size) {
                orderId = list[orderIdx + 1]
            }

            // The status text is assumed to be at index 2.
            val flag = list.getOrNull(2) ?: ""
            if (flag.contains("退款成功")) {
                priceStr = priceStr.replace("-", "")
                priceDesc = "退款成功，$priceDesc"
            } else if (flag.contains("已退款")) {
                // For "已退款(￥3.00)" the refund 3.0 is added to the amount, so "-10.0" becomes
                // "-7.0".
                val refund = flag.replace("已退款(￥", "").replace(")", "").replace(",", "").toDoubleOrNull() ?: 0.0
                priceStr = (refund + (priceStr.toDoubleOrNull() ?: 0.0)).toString()
            } else if (flag.contains("还款成功")) {
                priceStr = "-" + priceStr.replace("-", "")
            }
            if (findContaining(list, "提现") != null) priceDesc = "提现，$priceDesc"
            // Both prefixes can apply; because "转账" is checked last, it ends up outermost.
            if (findContaining(list, "转账") != null) priceDesc = "转账，$priceDesc"
        } else if (isDeduct) {
            // The full-width yen sign is tried before the half-width one.
            priceStr = findPrice(list, "￥") ?: findPrice(list, "¥") ?: return false
            priceStr = "-" + priceStr.replace("￥", "").replace("¥", "").replace("-", "")
            val shoukuan = findContaining(list, "确认收款")
            priceDesc = if (shoukuan != null) "转账给他人" else "转账给${list.getOrNull(1) ?: ""}"
            payTime = nowStr()
        } else {
            return false
        }

        if (priceStr.isBlank()) return false
        if (payTime.isBlank()) payTime = nowStr()

        return try {
            val value = String.format(Locale.US, "%.2f", priceStr.trim().toDouble())
            val finalDesc = "$payTime，$priceDesc，${value}元"
            // The description joins time, text and formatted amount with full-width commas.
            FlutterBridge.invoke("addBill", mapOf(
                "price" to value,
                "priceDesc" to finalDesc,
                "payTime" to payTime,
                "source" to "wechat",
                "orderId" to orderId
            ))
            true
        } catch (t: Throwable) {
            Log.w(TAG, "report error: ${t.message}")
            false
        }
    }

    private fun findContaining(list: List<String>, key: String): String? =
        list.firstOrNull { it.contains(key) }

    // First entry containing the sign that is not the sign alone
    private fun findPrice(list: List<String>, sign: String): String? {
        for (s in list) {
            if (s.contains(sign) && s != sign) return s
        }
        return null
    }

    private fun findContainingBoth(list: List<String>, a: String, b: String): String? {
        for (s in list) if (s.contains(a) && s.contains(b)) return s
        return null
    }

    /**
     * Depth-first in child-index order, so list order follows child order. Only leaves add text,
     * inner nodes' own text is ignored, null children are skipped, and recursion stops beyond
     * MAX_DEPTH.
     */
    private fun collectLeaves(n: AccessibilityNodeInfo?, out: MutableList<String>, depth: Int) {
        if (n == null || depth > MAX_DEPTH) return
        val childCount = n.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) collectLeaves(n.getChild(i), out, depth + 1)
        } else {
            // Leaf: prefer contentDescription, fall back to getText
            val desc = n.contentDescription?.toString()
            val text = n.text?.toString()
            if (!desc.isNullOrBlank()) out.add(desc)
            else if (!text.isNullOrBlank()) out.add(text)
        }
    }

    private const val MAX_DEPTH = 1000

    private fun nowStr(): String {
        // A new formatter is built on each call, giving the same "年月日" pattern used as payTime
        // elsewhere.
        val sdf = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA)
        return sdf.format(Date(System.currentTimeMillis()))
    }
}
