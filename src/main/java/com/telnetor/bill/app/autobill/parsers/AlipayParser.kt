/*
 * Reads the flattened visible texts of an Alipay screen and classifies the page by marker texts.
 * It pulls out a title, an amount string in yuan, and sometimes an order id or payee, then
 * converts the amount to signed cents. Screens that match no pattern, or whose amount is missing
 * or unparseable, give null. The record's time is always the device's current time. The
 * context-taking overload lets the registry call the same logic.
 */
package com.telnetor.bill.app.autobill.parsers

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.telnetor.bill.app.autobill.core.BillRecord
import com.telnetor.bill.app.autobill.core.ParserRegistry

class AlipayParser : BaseParser(), ParserRegistry.Parser {

    override fun parse(root: AccessibilityNodeInfo): BillRecord? {
        val texts = snapshot(root).texts
        if (texts.isEmpty()) return null
        var sum = texts.firstOrNull() ?: "支付宝账单"
        // Takes the text after the first "时间" in the first entry containing it; most branches
        // later overwrite it with the current time.
        var timeStr: String? = BaseWalker.firstContains(texts, "时间")?.substringAfter("时间")?.trim()
        var amountYuan: String? = null
        var orderId: String? = null
        var merchant: String? = null

        // Branches are tried top to bottom and the first match wins, so a detail page is never
        // treated as a red-packet or payment-success screen.
        when {
            // 账单详情页（复杂类型）
            texts.size >= 3 &&
                    (texts.takeLast(2).contains("账单详情") || texts.lastOrNull() == "全部账单" || texts.takeLast(2).contains("返回")) -> {
                sum = texts[0]
                val raw = texts[1].replace("元", "")
                // The second text holds the amount; "支出" becomes a leading minus, e.g. "支出12.50元"
                // gives "-12.50".
                amountYuan = if (raw.contains("支出")) "-" + raw.replace("支出", "") else raw

                // A missing third text becomes empty, so none of the flag cases apply.
                val flag = texts.getOrNull(2) ?: ""
                when {
                    flag.contains("退款成功") -> {
                        sum = "退款成功，$sum"
                        // Every minus is removed, so a successful refund is recorded as income.
                        amountYuan = amountYuan.replace("-", "")
                    }
                    flag.contains("已退款") -> {
                        // Adds the refunded sum back, e.g. amount "-12.50" with flag "已退款(￥3.00)"
                        // gives -9.5, kept as "-9.5"; an unparseable part counts as 0.0.
                        val refund = flag.replace("已退款(￥", "").replace(")", "").replace(",", "").toDoubleOrNull() ?: 0.0
                        amountYuan = ((amountYuan.replace(",", "").toDoubleOrNull() ?: 0.0) + refund).toString()
                    }
                    flag.contains("还款成功") -> {
                        // Repayments are always recorded as spending.
                        if (!amountYuan.startsWith("-")) amountYuan = "-$amountYuan"
                    }
                }
                if (BaseWalker.firstContains(texts, "提现") != null) sum = "提现，$sum"
                // Both prefixes can apply; this check runs last, so the result reads "转账，提现，…".
                if (BaseWalker.firstContains(texts, "转账") != null) sum = "转账，$sum"

                if (timeStr == null) timeStr = nowStr()
                orderId = BaseWalker.firstContains(texts, "单号")?.substringAfter("单号")?.trim()
                val goods = BaseWalker.firstContains(texts, "商品")?.substringAfter("商品")?.trim()
                // The goods text, when present, is appended after the title.
                if (!goods.isNullOrBlank()) sum = "$sum，$goods"
            }

            // 红包收取记录页
            BaseWalker.firstContains(texts, "上滑查看红包领取记录") != null && BaseWalker.firstContains(texts, "红包详情") != null -> {
                // The amount sits two entries after the first text containing "发的红包"; without
                // that text there is none. Only the part after the last '/' is kept.
                val idx = BaseWalker.indexOfContains(texts, "发的红包").let { if (it < 0) it else it + 2 }
                val fraction = texts.getOrNull(idx)?.split('/')?.lastOrNull()
                amountYuan = fraction?.replace("元", "")
                timeStr = nowStr()
                orderId = BaseWalker.firstContains(texts, "红包编号：")?.replace("红包编号：", "")
                sum = "发红包"
            }

            // 收到红包
            BaseWalker.firstContains(texts, "下拉查看封面") != null && BaseWalker.firstContains(texts, "发的红包") != null -> {
                // The branch condition guarantees the marker exists, so idx is at least 2; a
                // too-short list still yields a null amount and the method returns null.
                val idx = BaseWalker.indexOfContains(texts, "发的红包") + 2
                amountYuan = texts.getOrNull(idx)?.replace("元", "")
                timeStr = nowStr()
                sum = "收到了一个红包"
            }
            // Same extraction as the previous branch, for a receive screen showing "领取成功，已存入"
            // instead of "下拉查看封面".
            BaseWalker.firstContains(texts, "发的红包") != null && BaseWalker.firstContains(texts, "领取成功，已存入") != null -> {
                val idx = BaseWalker.indexOfContains(texts, "发的红包") + 2
                amountYuan = texts.getOrNull(idx)?.replace("元", "")
                timeStr = nowStr()
                sum = "收到了一个红包"
            }

            // 转账成功
            BaseWalker.firstContains(texts, "转账成功￥") != null && texts.lastOrNull() == "完成" -> {
                // E.g. "转账成功￥20.00" gives "20.00".
                amountYuan = BaseWalker.firstContains(texts, "转账成功￥")?.replace("转账成功￥", "")
                // The payee is the entry right after the "收款方" label; without the label there is none.
                val payee = texts.getOrNull(BaseWalker.indexOfContains(texts, "收款方").let { if (it < 0) it else it + 1 })
                merchant = payee
                sum = if (!payee.isNullOrBlank()) "转账给$payee" else "转账"
                timeStr = nowStr()
            }

            // 支付成功（简化）
            texts.size >= 3 && texts.first().startsWith("支付成功￥") && texts.lastOrNull() == "完成" -> {
                // The amount comes from the first text and the payee from the second, e.g.
                // "支付成功￥8.80" gives "8.80".
                amountYuan = texts.first().replace("支付成功￥", "")
                val merchantName = texts.getOrNull(1)
                merchant = merchantName
                sum = if (!merchantName.isNullOrBlank()) "付款给$merchantName" else "支付成功"
                timeStr = nowStr()
            }

            else -> {
                return null
            }
        }

        // Catches branches whose amount text was absent.
        if (amountYuan.isNullOrBlank()) return null
        // Text that cannot be read as a number also drops the record.
        val cent = parseYuanToCent(amountYuan) ?: return null

        // The source package is fixed and extras are always empty.
        return BillRecord(
            app = "com.eg.android.AlipayGphone",
            title = sum,
            amountCent = cent,
            occurredAt = System.currentTimeMillis(), // 使用设备当前时间
            orderId = orderId,
            merchant = merchant,
            extras = emptyMap()
        )
    }

    /** 支持通过总线调用 */
    override fun parse(root: AccessibilityNodeInfo, ctx: Context): BillRecord? =
        parse(root)
}
