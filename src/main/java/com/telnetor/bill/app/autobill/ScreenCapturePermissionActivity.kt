package com.telnetor.bill.app.autobill

import android.app.Activity
import android.content.Context

// SKELETON: replaced by issue 5's work
class ScreenCapturePermissionActivity : Activity() {
    companion object {
        fun start(ctx: Context, source: String) {}
    }
}
