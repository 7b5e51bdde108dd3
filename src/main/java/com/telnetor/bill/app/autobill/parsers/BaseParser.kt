/*
 * Base for screen parsers. Subclasses implement the single-argument `parse`, flatten the node tree
 * into texts and nodes with `snapshot`, and turn the chosen amount string into signed cents here.
 */
package com.telnetor.bill.app.autobill.parsers

import android.view.accessibility.AccessibilityNodeInfo
import com.telnetor.bill.app.autobill.core.BillRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BaseParser {

    protected data class Env(
        val texts: List<String>,
        val nodes: List<AccessibilityNodeInfo>
    )

    protected fun snapshot(root: AccessibilityNodeInfo): Env {
        val snapshot = BaseWalker.collect(root)
        return Env(snapshot.texts, snapshot.nodes)
    }

    protected fun nowStr(): String {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        val sdf = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA)
        return sdf.format(Date())
    }

    /** 金额解析：文本包含负号/正号均可；返回人民币分 */
    protected fun parseYuanToCent(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Strips "元", both yuan signs and thousands commas before the sign check.
        val s = value.replace("元", "").replace("￥", "").replace("¥", "").replace(",", "").trim()
        if (s.isBlank()) return null
        return runCatching {
            // Sign comes only from a leading '-'; every '-' and thousands comma is removed before
            // parsing. Example: "-1,012.34元" gives -101234.
            val neg = s.startsWith("-")
            // Text still not numeric, such as "12.3.4", throws here and runCatching turns it into
            // null.
            val d = s.replace("-", "").toDouble()
            val cent = Math.round(d * 100)
            if (neg) -cent else cent
        }.getOrNull()
    }

    /** 生成通用描述：时间，标题，金额 元[，备注] */
    protected fun composeDesc(time: String, title: String, yuan: String, tail: String? = null): String {
        val base = "${time}，${title}，${yuan} 元"
        // The tail is appended only when non-blank, e.g. time "t", title "x", yuan "5" gives
        // "t，x，5 元".
        return if (tail.isNullOrBlank()) base else "$base，$tail"
    }

    /**
     * Subclasses return null when the screen holds no recognizable bill.
     */
    abstract fun parse(root: AccessibilityNodeInfo): BillRecord?
}
