/*
 * Turns a yuan amount string into whole cents, so "￥1,234.56" becomes 123456.
 */
package com.telnetor.bill.app.autobill.utils

import kotlin.math.roundToLong

object MoneyUtil {
    fun yuanToCent(str: String): Long {
        val clean = str.replace(",", "").replace("￥", "").replace("¥", "").trim()
        // Non-numeric text throws NumberFormatException.
        val d = clean.toDouble()
        return (d * 100).roundToLong()
    }
}
