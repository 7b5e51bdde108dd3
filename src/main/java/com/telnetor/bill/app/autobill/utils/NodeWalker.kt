/*
 * Flattens an accessibility node tree into its strings in depth-first pre-order, then searches
 * that list by substring for the first match or its index.
 */
package com.telnetor.bill.app.autobill.utils

import android.view.accessibility.AccessibilityNodeInfo

object NodeWalker {

    fun collectTexts(root: AccessibilityNodeInfo?, limit: Int = 1000): List<String> {
        val out = mutableListOf<String>()
        dfs(root, out, intArrayOf(0), limit)
        return out
    }

    private fun dfs(n: AccessibilityNodeInfo?, out: MutableList<String>, counter: IntArray, limit: Int) {
        // The > check lets limit + 1 nodes be visited, so 1001 at the default.
        if (n == null || counter[0] > limit) return
        counter[0]++
        val t = n.text?.toString()
        val d = n.contentDescription?.toString()
        // Text is kept untrimmed. The description is used only when the text is blank.
        if (!t.isNullOrBlank()) out.add(t) else if (!d.isNullOrBlank()) out.add(d)
        for (i in 0 until n.childCount) dfs(n.getChild(i), out, counter, limit)
    }

    fun findFirstContaining(list: List<String>, key: String): String? =
        list.firstOrNull { it.contains(key) }

    /**
     * Returns -1 when no string contains key.
     */
    fun indexOfContaining(list: List<String>, key: String): Int =
        list.indexOfFirst { it.contains(key) }
}
