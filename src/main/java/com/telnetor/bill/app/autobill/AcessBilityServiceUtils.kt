package com.telnetor.bill.app.autobill

import android.content.Context

// SKELETON: replaced by issue 4's work
object AcessBilityServiceUtils {
    fun isOwnServiceOpen(ctx: Context): Boolean = false
}
