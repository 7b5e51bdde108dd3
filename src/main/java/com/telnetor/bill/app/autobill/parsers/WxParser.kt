/*
 * Turns the accessibility tree of a WeChat bill page into a BillRecord. Page text is read from a
 * snapshot, or from a deep walk when the root is a WebView or the snapshot has fewer than five
 * texts. The page type is picked by marker strings in the when branches, and the first match wins,
 * so branch order decides overlaps. Each branch sets amount, title, time, merchant and order id.
 * These are then turned into cents and epoch milliseconds.
 */
package com.telnetor.bill.app.autobill.parsers

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.telnetor.bill.app.autobill.core.BillRecord
import com.telnetor.bill.app.autobill.core.ParserRegistry
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 微信账单解析器（支付成功/转账/红包/退款等页面）。
 */
class WxParser : BaseParser(), ParserRegistry.Parser {

    /**
     * The Context is ignored; this overload only delegates.
     */
    override fun parse(root: AccessibilityNodeInfo, ctx: Context): BillRecord? = parse(root)

    override fun parse(root: AccessibilityNodeInfo): BillRecord? {
        val env = snapshot(root)
        var texts = env.texts
        val className = root.className?.toString().orEmpty() // WebView 或文本过少时改用 DeepWalker 深度遍历
        val forceDeep = className.contains("WebView", true) || texts.size < 5
        if (forceDeep) texts = DeepWalker.collectTexts(root, 1600)
        if (texts.isEmpty()) return null

        // 待收款页面不记账
        if (BaseWalker.firstContains(texts, "待你收款") != null) return null
        // This takes the rest of the first text containing the label, so it is null or empty when
        // the value sits in a separate node. Only the red-packet branches keep it; the other
        // branches overwrite it.
        var timeStr = BaseWalker.firstContains(texts, "时间")?.substringAfter("时间")?.trim()

        var money: String?
        var operate: String
        var merchant: String?
        var orderId: String?

        when {
            // 领取红包，已存入零钱
            BaseWalker.firstContains(texts, "已存入零钱") != null && BaseWalker.firstContains(texts, "的红包") != null -> {
                val idx = BaseWalker.indexOfContains(texts, "已存入零钱")
                // The amount is expected two entries before the deposit line, e.g. index 5 gives
                // texts[3]. getOrNull returns null for a negative index, and a non-numeric entry
                // falls through to the other lookups.
                money = texts.getOrNull(idx - 2)?.takeIf { it.toDoubleOrNull() != null }
                    ?: BaseWalker.priceWithUnit(texts, "元")?.replace("元", "")
                    ?: texts.joinSplitCurrency()
                if (timeStr == null) timeStr = nowStr()
                operate = "领取了微信红包"
                merchant = null
                orderId = null
            }
            // 发红包（已收款1个红包）
            BaseWalker.firstContains(texts, "的红包") != null && BaseWalker.firstContains(texts, "1个红包共") != null -> {
                val whole = BaseWalker.firstContains(texts, "1个红包共") ?: return null
                // Example: "1个红包共0.50元" gives "0.50".
                money = whole.substringAfter("共").substringBeforeLast("元").trim()
                if (timeStr == null) timeStr = nowStr()
                operate = "发了一个红包"
                merchant = null
                orderId = null
            }
            // 发红包（等待领取）
            BaseWalker.firstContains(texts, "的红包") != null && BaseWalker.firstContains(texts, "等待对方领取") != null -> {
                val whole = BaseWalker.firstContains(texts, "等待对方领取") ?: return null
                // The amount is the text between the first 额 and the next 元, e.g. "金额8.88元" gives
                // "8.88".
                money = whole.substringAfter("额").substringBefore("元").trim()
                if (timeStr == null) timeStr = nowStr()
                operate = "发了一个红包"
                merchant = null
                orderId = null
            }
            // 微信: 你已收款，资金已存入零钱
            BaseWalker.firstContains(texts, "你已收款，资金已存入零钱") != null || BaseWalker.firstContains(texts, "转账-来自") != null -> {
                money = BaseWalker.priceWithUnit(texts, "¥")?.replace("¥", "")
                    ?: BaseWalker.priceWithUnit(texts, "￥")?.replace("￥", "")
                    ?: texts.joinSplitCurrency()
                // The value is the next non-empty text after the label line, so a time on the
                // label's own line is not used.
                timeStr = texts.valueAfterLabel("收款时间") ?: texts.valueAfterLabel("到账时间") ?: nowStr()
                operate = "收到他人转账"
                merchant = null
                orderId = null
            }
            // 微信转账-转给 / 支付成功
            BaseWalker.firstContains(texts, "转账-转给") != null || (BaseWalker.firstContains(texts, "支付成功") != null && BaseWalker.firstContains(texts, "完成") != null) -> {
                money = BaseWalker.priceWithUnit(texts, "￥")?.replace("￥", "")
                    ?: BaseWalker.priceWithUnit(texts, "¥")?.replace("¥", "")
                    ?: texts.joinSplitCurrency()
                timeStr = texts.valueAfterLabel("转账时间") ?: nowStr()
                // Outgoing money is stored as negative, e.g. "25.00" becomes "-25.00".
                if (money != null && !money.startsWith("-")) money = "-$money"
                operate = "转账给他人"
                merchant = null
                orderId = null
            }
            // 退款/还款或其他微信账单
            BaseWalker.firstContains(texts, "退款时间") != null || BaseWalker.firstContains(texts, "收款时间") != null || BaseWalker.firstContains(texts, "转账时间") != null || BaseWalker.firstContains(texts, "支付时间") != null || BaseWalker.firstContains(texts, "到账时间") != null -> {
                // The amount is assumed to be the second text. Only ¥ is stripped here, and the
                // value is kept only if it parses as a number once commas are removed.
                val amount = texts.getOrNull(1)?.replace("¥", "")?.trim()
                money = amount?.takeIf { it.replace(",", "").toDoubleOrNull() != null } ?: BaseWalker.priceWithUnit(texts, "¥")?.replace("¥", "")
                    ?: BaseWalker.priceWithUnit(texts, "￥")?.replace("￥", "")
                            ?: texts.joinSplitCurrency()
                merchant = texts.valueAfterLabel("商户") ?: texts.valueAfterLabel("扣费服务") ?: texts.valueAfterLabel("收款方")
                // The page heading becomes the title, and later branches may prefix it.
                operate = texts.firstOrNull() ?: "微信账单"
                orderId = texts.valueAfterLabel("单号")
                timeStr = texts.valueAfterLabel("时间") ?: nowStr()
                // The third text is checked for a refund or repayment status.
                val head = texts.getOrNull(2).orEmpty()
                when {
                    "退款成功" in head -> {
                        // Dropping the minus sign records a refund as income.
                        money = money?.replace("-", "")
                        operate = "退款成功，$operate"
                    }
                    "已退款" in head -> {
                        // Example: head "已退款(￥3.00)" gives 3.0. With money "-10.00" the result is
                        // "-7.0". Unparseable parts count as 0.0.
                        val refund = head.replace("已退款(￥", "").replace(")", "").replace(",", "").toDoubleOrNull() ?: 0.0
                        money = ((money?.replace(",", "")?.toDoubleOrNull() ?: 0.0) + refund).toString()
                    }
                    "还款成功" in head -> {
                        // 还款金额记为支出
                        if (money != null && !money.startsWith("-")) money = "-$money"
                    }
                }
            }
            else -> return null
        }

        // With no usable amount, no record is produced.
        if (money.isNullOrBlank()) return null
        val amountCent = parseYuanToCent(money) ?: return null
        val selectedTs = try {
            // If the text does not match this pattern, parse throws, the catch yields null, and
            // the current time is used.
            SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).parse(timeStr ?: nowStr())?.time
        } catch (e: Throwable) {
            null
        }

        // The app field is WeChat's package name.
        return BillRecord(
            app = "com.tencent.mm",
            title = operate,
            amountCent = amountCent,
            occurredAt = selectedTs ?: System.currentTimeMillis(),
            orderId = orderId,
            merchant = merchant,
            extras = emptyMap()
        )
    }

    /**
     * This returns the number that directly follows a lone ¥ or ￥ item, such as ["¥", "12.5"]
     * giving "12.5". Numbers with commas or more than two decimals do not match. Empty and
     * one-item lists return null.
     */
    private fun List<String>.joinSplitCurrency(): String? {
        // 兼容拆分的货币符号和数字
        for (i in 0 until size - 1) {
            val a = this[i].trim()
            val b = this[i + 1].trim()
            val isC = a.matches(Regex("[¥￥]"))
            val isN = b.matches(Regex("\\d+(?:\\.\\d{1,2})?"))
            if (isC && isN) return b
        }
        return null
    }

    /**
     * This finds the first text containing the label and returns the next non-blank trimmed item.
     * It returns null if the label is absent or nothing follows it.
     */
    private fun List<String>.valueAfterLabel(label: String): String? {
        val idx = BaseWalker.indexOfContains(this, label)
        if (idx < 0) return null
        for (i in idx + 1 until size) {
            val t = this[i].trim()
            if (t.isNotEmpty()) return t
        }
        return null
    }
}
