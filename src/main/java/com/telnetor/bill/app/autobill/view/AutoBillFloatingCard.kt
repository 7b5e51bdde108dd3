package com.telnetor.bill.app.autobill.view

import android.content.Context

// SKELETON: replaced by issue 6's work
object AutoBillFloatingCard {
    fun show(ctx: Context, args: Map<*, *>, onAction: (String) -> Unit): Boolean = false
}
