/*
 * Wraps the BDConvert conversion SDK in one object that the Flutter plugin calls to start it and
 * report events. init builds a BDConvertConfig and hands it to the SDK. It uses the activity-aware
 * SDK init when an activity is passed, and otherwise uses the Application. The report methods pass
 * their arguments to ConvertReportHelper unchanged, except custom-event params, which are first
 * copied into a JSONObject.
 */
package com.jalsario.flutter_pangle_track_kit

import android.app.Activity
import android.app.Application
import android.content.Context
import android.provider.Settings

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback
import com.bytedance.ads.convert.depend.CustomOaidCallback
import com.bytedance.ads.convert.event.ConvertReportHelper

import org.json.JSONObject

object BDConvertManager {

  fun init(context: Context?, activity: Activity?, autoSendLaunch: Boolean) {
    // A null context makes init a silent no-op: no SDK setup happens and the caller is not told.
    if (context == null) return

    val config = BDConvertConfig().apply {
      setAutoSendLaunchEvent(autoSendLaunch)
      setEnableLog(false)
      setPlaySessionEnable(true)
      setEnableOAID(true)
      setCustomAndroidIDCallback(object : CustomAndroidIDCallback {
        override fun get(): String {
          // Settings.Secure.getString can return null, so the elvis fallback returns "unknown" to
          // keep the callback's non-null String return.
          return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown"
        }
      })
      setCustomOaidCallback(object : CustomOaidCallback {
        override fun get(): String {
          return "custom_oaid_value"
        }
      })
    }

    if (activity != null) {
      BDConvert.init(context, config, activity)
    } else {
      // With no activity bound, the SDK is initialised from the Application obtained by casting
      // the application context.
      BDConvert.init(context.applicationContext as Application, config)
    }
  }

  fun sendLaunchEvent(context: Context?) {
    // A null context is ignored silently, in the same way as in init.
    if (context != null) {
      BDConvert.sendLaunchEvent(context)
    }
  }

  fun reportRegister(method: String, success: Boolean) {
    ConvertReportHelper.onEventRegister(method, success)
  }

  fun reportPurchase(
    productType: String,
    productName: String,
    productId: String,
    quantity: Int,
    payMethod: String,
    currency: String,
    success: Boolean,
    amount: Int
  ) {
    ConvertReportHelper.onEventPurchase(
      productType,
      productName,
      productId,
      quantity,
      payMethod,
      currency,
      success,
      amount
    )
  }

  fun reportCustomEvent(event: String, params: Map<String, Any?>) {
    val json = JSONObject()
    // Entries are copied as they are; with Android's JSONObject.put, a null value removes the key
    // instead of storing it.
    for ((k, v) in params) json.put(k, v)
    ConvertReportHelper.onEventV3(event, json)
  }
}
