package com.telnetor.bill.app.example

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Plays the Dart side against an engine: calls methods, listens to event channels, and answers
 * the calls that Android invokes into Dart. Everything that arrives is kept in [log] and [events].
 */
class DartPlayer(private val engine: FlutterEngine, private val out: (String) -> Unit = {}) {
    data class Reply(val ok: Boolean, val value: Any?, val code: String? = null, val message: String? = null) {
        override fun toString() = when {
            ok -> "success $value"
            code == null -> "not implemented"
            else -> "error $code: $message"
        }
    }

    /** (channel, event) in arrival order. */
    val events = mutableListOf<Pair<String, Any?>>()
    /** (channel, call) of every invokeMethod into Dart. */
    val invokes = mutableListOf<Pair<String, MethodCall>>()

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        engine.dartExecutor.dartInvokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(true, result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(false, errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply(false, null) }
        })
        return reply ?: Reply(true, "(no reply yet)")
    }

    fun listen(channel: String) {
        engine.dartExecutor.dartListen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += channel to event; out("event  $channel $event") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events += channel to "error $errorCode: $errorMessage"; out("event  $channel error $errorCode: $errorMessage")
            }
            override fun endOfStream() { out("event  $channel end") }
        })
    }

    fun cancel(channel: String) = engine.dartExecutor.dartCancel(channel, null)

    fun answer(channel: String) {
        engine.dartExecutor.setDartMethodCallHandler(channel) { call, result ->
            invokes += channel to call
            out("invoke $channel ${call.method} ${call.arguments}")
            result.success(null)
        }
    }

    fun eventsOfType(type: String): List<Map<*, *>> =
        events.mapNotNull { it.second as? Map<*, *> }.filter { it["type"] == type }
}
