package com.google.android.accessibility.selecttospeak

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

// SKELETON: replaced by issue 4's work
class SelectToSpeakService : AccessibilityService() {
    companion object {
        @JvmField
        var lastBillSendTime: Long = 0L
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}
}
