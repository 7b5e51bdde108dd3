package com.telnetor.bill.app.autobill.parsers

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Stateless helpers that flatten an accessibility tree into text lists and search them.
 */
object BaseWalker {

    // 快照结果：texts 与 nodes 按相同顺序一一对应
    data class Snapshot(
        val texts: MutableList<String> = ArrayList(),
        val nodes: MutableList<AccessibilityNodeInfo> = ArrayList()
    )

    // DFS 收集（深度不超过 maxDepth，做 NPE 安全）
    fun collect(root: AccessibilityNodeInfo?, maxDepth: Int = 2000): Snapshot {
        val out = Snapshot()
        fun dfs(n: AccessibilityNodeInfo?, depth: Int) {
            // The root is depth 0, so at most maxDepth + 1 levels are visited; null children end
            // their branch.
            if (n == null || depth > maxDepth) return
            val t = n.text?.toString()
            val cd = n.contentDescription?.toString()
            // A node's text is used in preference to its contentDescription, and it is added to
            // both lists together, which keeps texts[i] and nodes[i] paired.
            if (!t.isNullOrBlank()) {
                out.texts.add(t); out.nodes.add(n)
            } else if (!cd.isNullOrBlank()) {
                out.texts.add(cd); out.nodes.add(n)
            }
            for (i in 0 until n.childCount) dfs(n.getChild(i), depth + 1)
        }
        dfs(root, 0)
        return out
    }

    // 包含匹配，返回第一个包含子串的 text
    fun firstContains(texts: List<String>, key: String): String? =
        texts.firstOrNull { it.contains(key) }

    // 精确等于
    fun firstEquals(texts: List<String>, key: String): String? =
        texts.firstOrNull { it == key }

    // 返回第一个包含 key 的索引，没有则返回 -1
    fun indexOfContains(texts: List<String>, key: String): Int =
        texts.indexOfFirst { it.contains(key) }

    // 带单位的文本（例如 ¥ 100.00），排除单独单位符号
    fun priceWithUnit(texts: List<String>, unit: String): String? =
        texts.firstOrNull { it.contains(unit) && it != unit }
}
