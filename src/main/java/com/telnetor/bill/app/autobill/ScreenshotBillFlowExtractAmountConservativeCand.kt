/*
 * Immutable value holding a Double, a format string, an int score, a reason, context text and an
 * index; toString prints all six under the label Cand.
 */
package com.telnetor.bill.app.autobill

internal data class ScreenshotBillFlowExtractAmountConservativeCand(val v: Double, val fmt: String, val score: Int, val reason: String, val ctx: String, val idx: Int) {
    override fun toString(): String =
        "Cand(v=$v, fmt=$fmt, score=$score, reason=$reason, ctx=$ctx, idx=$idx)"
}
