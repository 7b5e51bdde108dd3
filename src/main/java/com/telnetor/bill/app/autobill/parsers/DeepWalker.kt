package com.telnetor.bill.app.autobill.parsers

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Collects only the texts, with a cycle guard and caps on size and depth.
 */
object DeepWalker {
    fun collectTexts(root: AccessibilityNodeInfo, max: Int = 1500): List<String> {
        val out = ArrayList<String>(128)
        val seen = HashSet<Int>()
        // If refresh fails, the walk still runs on the node's cached state.
        runCatching { root.refresh() }
        fun dfs(info: AccessibilityNodeInfo?, depth: Int) {
            // Stops once max texts are collected; the depth limit of 80 bounds recursion.
            if (info == null || out.size >= max || depth > 80) return
            val id = System.identityHashCode(info)
            // The same node instance is visited only once.
            if (!seen.add(id)) return
            val t = info.text?.toString()
            val cd = info.contentDescription?.toString()
            if (!t.isNullOrBlank()) out.add(t) else if (!cd.isNullOrBlank()) out.add(cd)
            for (i in 0 until info.childCount) dfs(info.getChild(i), depth + 1)
        }
        dfs(root, 0)
        return out
    }
}
