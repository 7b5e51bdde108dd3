/*
 * Wraps TurboAgent in a process-wide singleton. init builds a TurboConfig from an InitConfig once.
 * Each report function maps one app milestone to one TurboAgent call, followed by a debug log
 * line. Because of the inited flag, later init calls do nothing and the first configuration stays
 * in effect.
 */
package com.jalsario.flutter_magnet_kit

import android.content.Context
import android.util.Log
import com.kwai.monitor.log.TurboAgent
import com.kwai.monitor.log.TurboConfig
import unnamed.FixedOAIDProxy

object MagnetSdk {
    private const val TAG = "MagnetSdk"

    data class InitConfig(
        val appId: String,
        val appName: String?,
        val appChannel: String?,
        val oaid: String?,
        val enableLog: Boolean
    )

    /**
     * Set only after TurboAgent.init returns. If building or init throws, the flag stays false and
     * a later init tries again.
     */
    private var inited = false
    private var config: InitConfig? = null

    fun init(context: Context, cfg: InitConfig) {
        if (inited) {
            Log.d(TAG, "Already initialized, skip.")
            return
        }
        config = cfg
        val builder = TurboConfig.TurboConfigBuilder.create(context)
            .setAppId(cfg.appId)
            .setAppName(cfg.appName ?: "")
            .setAppChannel(cfg.appChannel ?: "")
            .setEnableDebug(cfg.enableLog)
        // The proxy is attached only when oaid has non-whitespace text, so "  " is skipped just
        // like null.
        if (cfg.oaid != null && !cfg.oaid.isBlank()) {
            builder.setOAIDProxy(FixedOAIDProxy(cfg.oaid))
        }
        TurboAgent.init(builder.build())
        Log.d(TAG, "init: appId=${cfg.appId}, name=${cfg.appName}, channel=${cfg.appChannel}, oaid=${cfg.oaid}, log=${cfg.enableLog}")
        // Because the flag is set last, a failed init is not counted as done.
        inited = true
    }

    fun reportActivate(context: Context) {
        TurboAgent.onAppActive()
        Log.d(TAG, "reportActivate")
    }

    fun reportRegister(context: Context) {
        TurboAgent.onRegister()
        Log.d(TAG, "reportRegister")
    }

    fun reportNextDayStay(context: Context) {
        TurboAgent.onNextDayStay()
        Log.d(TAG, "reportNextDayStay")
    }

    fun reportWeekDayStay(context: Context, userId: String?) {
        // onWeekStay takes no arguments, so userId appears only in the log.
        TurboAgent.onWeekStay()
        Log.d(TAG, "reportWeekDayStay userId=$userId")
    }

    fun reportPurchase(context: Context,amountYuan:Double) {
        // amount 为人民币，单位：元（例如 12.33 表示 12.33 元）
        TurboAgent.onPay(amountYuan)
        Log.d(TAG, "reportPurchase amountYuan:  $amountYuan")
    }

    fun reportPaySuccess(context: Context, amountYuan:Double) {
        // The amount is passed on unchanged, in the same yuan units that reportPurchase uses.
        TurboAgent.onOrderPayed(amountYuan)
        Log.d(TAG, "reportPaySuccess amountYuan: $amountYuan")
    }

    fun reportEvent(context: Context,event:String) {
        // 发送自定义事件，支持关键路径优化 (KeyPathOptimization)
        TurboAgent.reportKeyPathOptimization(event)
        Log.d(TAG, "reportEvent $event ")
    }
}
