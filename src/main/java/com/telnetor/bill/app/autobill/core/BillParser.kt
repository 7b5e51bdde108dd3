/*
 * Defines a contract that turns an accessibility node tree into one bill record, or null.
 */
package com.telnetor.bill.app.autobill.core

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo

interface BillParser {
    fun parse(root: AccessibilityNodeInfo, ctx: Context): BillRecord?
}
