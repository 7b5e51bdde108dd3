package com.telnetor.bill.app.autobill

import android.content.Context

// SKELETON: replaced by issue 5's work
object BillOcrPipeline {
    fun captureAndOcrOnce(ctx: Context, onText: (String) -> Unit) { onText("") }
}
