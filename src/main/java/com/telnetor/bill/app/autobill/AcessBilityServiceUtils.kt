package com.telnetor.bill.app.autobill

import android.app.ActivityManager
import android.content.Context
import com.google.android.accessibility.selecttospeak.SelectToSpeakService

object AcessBilityServiceUtils {
    /**
     * Whether the system runs this app's accessibility service (the system binds it only while
     * the user has it enabled).
     */
    @Suppress("DEPRECATION")
    fun isOwnServiceOpen(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.getRunningServices(Int.MAX_VALUE).any {
            it.service.packageName == ctx.packageName &&
                it.service.className == SelectToSpeakService::class.java.name
        }
    }
}
