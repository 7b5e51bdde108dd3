package com.telnetor.bill.app

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The native parts' way to Dart: AutoBillPlugin sets the channel and the event sink, and every
 * delivery happens on the main thread, as Flutter requires.
 */
object FlutterBridge {
    var methodChannel: MethodChannel? = null
    var eventSink: EventChannel.EventSink? = null

    private val main = Handler(Looper.getMainLooper())

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun emitEvent(event: Map<String, Any?>) = onMain { eventSink?.success(event) }

    fun invoke(method: String, args: Map<String, Any?>) = onMain { methodChannel?.invokeMethod(method, args) }

    @JvmStatic
    fun sendBill(price: Double, type: String?, consumer: String?, source: String?, note: String?) {
        val payTime = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(Date())
        invoke("addBill", mapOf(
            "price" to String.format(Locale.US, "%.2f", price),
            "priceDesc" to listOf(type, consumer, note).filter { !it.isNullOrBlank() }.joinToString("，"),
            "payTime" to payTime,
            "source" to source.orEmpty(),
            "orderId" to ""
        ))
    }
}
