/*
 * Keeps one process-wide map from app package name to parser. Callers register parsers first.
 * `supports` then filters packages, and `parse` hands back null for a package with no parser.
 */
package com.telnetor.bill.app.autobill.core

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo

/** 解析器总线：按包名选择对应解析器 */
object ParserRegistry {
    private val parsers = mutableMapOf<String, Parser>()

    interface Parser { fun parse(root: AccessibilityNodeInfo, ctx: Context): BillRecord? }

    /**
     * Registering the same package again replaces the earlier parser.
     */
    fun register(pkg: String, parser: Parser) { parsers[pkg] = parser }
    fun supports(pkg: String?) = pkg != null && parsers.containsKey(pkg)
    fun parse(pkg: String, root: AccessibilityNodeInfo, ctx: Context): BillRecord? =
        parsers[pkg]?.parse(root, ctx)
}
