package com.telnetor.bill.app.autobill

/**
 * Sorts by score, highest first. Elements that are not Cand throw ClassCastException.
 */
internal class ScreenshotBillFlowExtractAmountConservativeCompareByDescending<T>() :
    Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues(
    (b as ScreenshotBillFlowExtractAmountConservativeCand).score, (a as ScreenshotBillFlowExtractAmountConservativeCand).score)
}
