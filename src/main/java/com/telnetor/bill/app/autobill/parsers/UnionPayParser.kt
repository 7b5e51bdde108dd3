package com.telnetor.bill.app.autobill.parsers

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.telnetor.bill.app.autobill.core.BillRecord
import com.telnetor.bill.app.autobill.core.ParserRegistry
import java.text.SimpleDateFormat
import java.util.Locale

class UnionPayParser : BaseParser(), ParserRegistry.Parser {

    // ParserRegistry 需要的接口签名
    override fun parse(root: AccessibilityNodeInfo, ctx: Context): BillRecord? =
        parse(root)

    override fun parse(root: AccessibilityNodeInfo): BillRecord? {
        val texts = snapshot(root).texts
        if (texts.isEmpty()) return null

        // 时间
        var timeStr = BaseWalker.firstContains(texts, "创建时间")?.substringAfter("创建时间")?.trim()
            ?: BaseWalker.firstContains(texts, "支付时间")?.substringAfter("支付时间")?.trim()
                    ?: BaseWalker.firstContains(texts, "订单时间")?.substringAfter("订单时间")?.trim()
        // Falls back to the current time when none of the three labels is found.
        if (timeStr == null) timeStr = nowStr()

        var subject = "支付成功"
        var amountStr: String? = null

        when {
            // This matches an exact list element, not a substring.
            texts.contains("支付成功") -> {
                // Strips ¥ and any minus sign, then prefixes "-" so a payment is always negative,
                // e.g. "¥12.50" becomes "-12.50".
                amountStr = BaseWalker.priceWithUnit(texts, "¥")
                    ?.replace("¥", "")?.let { "-" + it.replace("-", "") }
            }
            else -> {
                subject = "银联账单"
            }
        }

        // 未取到金额时，按账单详情页布局取金额，并用全部文本作为标题
        if (
            amountStr == null && (
                texts.contains("账单详情") ||
                texts.contains("红包说明") ||
                texts.contains("转账备注") ||
                texts.contains("商品说明")
            )
        ) {
            // The detail layout is expected to hold the amount at index 2; with fewer texts this
            // is an empty string.
            var rawAmt = texts.getOrNull(2) ?: ""
            // Uses index 3 with its parentheses removed, keeping only the minus sign from index 2,
            // e.g. "-" and "(¥5.00)" give "-¥5.00".
            if (!rawAmt.contains("¥") && texts.size > 3) {
                texts.getOrNull(3)
                    ?.replace("(", "")
                    ?.replace(")", "")
                    ?.let { if (it.contains("¥")) rawAmt = (if (rawAmt.startsWith("-")) "-" else "") + it }
            }
            // "支出" becomes a minus sign and "入账" is dropped, so income stays positive, e.g.
            // "支出12.00元" becomes "-12.00".
            amountStr = rawAmt.replace("支出", "-").replace("入账", "").replace("元", "").replace("¥", "")
            subject = texts.joinToString("，").take(60)
        }

        // No amount, or one that cannot be parsed, yields no record.
        if (amountStr.isNullOrBlank()) return null
        val amountCent = parseYuanToCent(amountStr) ?: return null
        // A time that is not "yyyy年MM月dd日 HH:mm:ss" falls back to the current time.
        val occurredAt = runCatching { SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).parse(timeStr)?.time }.getOrNull()

        return BillRecord(
            app = "com.unionpay",
            title = subject,
            amountCent = amountCent,
            occurredAt = occurredAt ?: System.currentTimeMillis(),
            merchant = null,
            orderId = null,
            extras = emptyMap()
        )
    }
}
