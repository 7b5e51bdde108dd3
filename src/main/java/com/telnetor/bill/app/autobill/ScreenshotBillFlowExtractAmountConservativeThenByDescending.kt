package com.telnetor.bill.app.autobill

/**
 * Tie-breaker. When the wrapped comparator returns 0, the larger absolute amount comes first, e.g.
 * -12.5 before 3.0.
 */
internal class ScreenshotBillFlowExtractAmountConservativeThenByDescending<T>(private val comparator: Comparator<T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else kotlin.comparisons.compareValues(
    kotlin.math.abs((b as ScreenshotBillFlowExtractAmountConservativeCand).v), kotlin.math.abs((a as ScreenshotBillFlowExtractAmountConservativeCand).v))
    }
}
