/*
 * Reads text from an accessibility node tree. It looks nodes up by view id, and it walks the tree
 * depth-first to collect text-bearing nodes as Hit records with their bounds, id and class. A
 * caller finds a label among those hits with firstHitContains and then asks valueNearLabel for the
 * text beside it, searching siblings first and then sibling groups under the grandparent. Lookup
 * errors from the platform are caught and become empty, null or false results.
 */
package com.telnetor.bill.app.autobill.utils

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

object NodeUtils {

    data class Hit(
        val node: AccessibilityNodeInfo,
        val text: String,
        val viewId: String?,
        val cls: String?,
        val bounds: Rect
    )

    fun hasId(root: AccessibilityNodeInfo?, viewId: String): Boolean {
        return try { byId(root, viewId).isNotEmpty() } catch (_: Throwable) { false }
    }

    fun hasAnyId(root: AccessibilityNodeInfo?, ids: Iterable<String>): Boolean {
        for (id in ids) if (hasId(root, id)) return true
        return false
    }

    /**
     * Returns an empty list for a null root, a null platform result or a thrown error.
     */
    fun byId(root: AccessibilityNodeInfo?, viewId: String): List<AccessibilityNodeInfo> {
        if (root == null) return emptyList()
        return try { root.findAccessibilityNodeInfosByViewId(viewId) ?: emptyList() } catch (_: Throwable) { emptyList() }
    }

    /**
     * Ids are tried in order, and only the first node per id is read. A node's text wins over its
     * content description, and null means no id gave non-blank text.
     */
    fun firstTextByAnyId(root: AccessibilityNodeInfo?, ids: Iterable<String>): String? {
        for (id in ids) {
            byId(root, id).firstOrNull()?.let { n ->
                val t = n.text?.toString()?.trim()
                if (!t.isNullOrEmpty()) return t
                val c = n.contentDescription?.toString()?.trim()
                if (!c.isNullOrEmpty()) return c
            }
        }
        return null
    }

    /**
     * The limit counts visited nodes, not hits. The one-element IntArray lets every recursive call
     * share the same counter.
     */
    fun collectHits(root: AccessibilityNodeInfo?, limit: Int = 2000): List<Hit> {
        val out = mutableListOf<Hit>()
        dfs(root, out, intArrayOf(0), limit)
        return out
    }

    private fun dfs(n: AccessibilityNodeInfo?, out: MutableList<Hit>, c: IntArray, limit: Int) {
        // Checking before incrementing caps the walk at exactly limit nodes, so 2000 by default.
        if (n == null || c[0] >= limit) return
        c[0]++
        val t = n.text?.toString() ?: n.contentDescription?.toString()
        val s = t?.trim()
        if (!s.isNullOrEmpty()) {
            val rect = Rect()
            // If reading bounds fails, the Rect stays at all zeros.
            try { n.getBoundsInScreen(rect) } catch (_: Throwable) {}
            val id = try { n.viewIdResourceName } catch (_: Throwable) { null }
            out.add(Hit(n, s, id, n.className?.toString(), rect))
        }
        for (i in 0 until n.childCount) dfs(n.getChild(i), out, c, limit)
    }

    fun firstHitContains(hits: List<Hit>, key: String): Hit? = hits.firstOrNull { it.text.contains(key) }

    /**
     * First pass: the first non-empty text or description of any other child of the label's
     * parent. Second pass: a grandparent child whose own children include the exact label text,
     * returning the first other text in that group, whether it comes before or after the label.
     */
    fun valueNearLabel(label: Hit, searchTextFirst: Boolean = true): String? {
        val parent = label.node.parent ?: return null
        for (i in 0 until parent.childCount) {
            val s = parent.getChild(i) ?: continue
            // Skipping the label keeps its own text from being returned as the value.
            if (s == label.node) continue
            val t = s.text?.toString()?.trim()
            if (!t.isNullOrEmpty()) return t
            val c = s.contentDescription?.toString()?.trim()
            if (!c.isNullOrEmpty()) return c
        }
        val gp = parent.parent
        if (gp != null) {
            // Look for a sibling group that contains the label text and take its first other text
            for (i in 0 until gp.childCount) {
                val sub = gp.getChild(i) ?: continue
                var sawLabel = false
                var candidate: String? = null
                for (j in 0 until sub.childCount) {
                    val n = sub.getChild(j) ?: continue
                    val t = n.text?.toString()?.trim() ?: n.contentDescription?.toString()?.trim()
                    if (t.isNullOrEmpty()) continue
                    if (t == label.text) sawLabel = true else if (candidate == null) candidate = t
                }
                if (sawLabel && !candidate.isNullOrEmpty()) return candidate
            }
        }
        return null
    }

    /**
     * Group 1 is an optional "+", "-" or Unicode minus. Group 2 is either comma-grouped thousands
     * or plain digits, each with at most two decimals.
     */
    private val moneyRegex = Regex("([+\\-−]?)\\s*[¥￥]?(\\d{1,3}(?:,\\d{3})+(?:\\.\\d{1,2})?|\\d+(?:\\.\\d{1,2})?)")
    fun extractMoney(s: String?): String? {
        if (s.isNullOrBlank()) return null
        // Only the first match counts, and the sign may be empty. "Paid -¥12.50" gives "-12.50".
        // "1,234.00" gives "1234.00" and "3.456" gives "3.45".
        val m = moneyRegex.find(s) ?: return null
        // The sign is empty when absent, and a Unicode minus is kept as written.
        val sign = m.groupValues[1]
        val number = m.groupValues[2].replace(",", "")
        return sign + number
    }
}
