/*
 * These tests drive voice input through the flutter_xunfei method channel on Robolectric's
 * SpeechRecognizer shadow and read the replies on the flutter_xf_event event channel.
 * installRecognizer registers a recognition service in the shadow package manager; without it, the
 * start fails. initXF must come before startListening. Recognizer callbacks are triggered on the
 * shadow of the latest recognizer, and lastEvent runs the main looper before it reads the newest
 * event.
 */
package com.telnetor.bill.app.plugins

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Job 14: voice input on flutter_xunfei, its events on flutter_xf_event. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The listener is set up at construction, before any channel call, so every event a test
     * causes is recorded.
     */
    private val dart = DartPlayer(act.flutterEngine!!).apply { listen(EVENTS) }

    private fun installRecognizer() {
        // The component only has to resolve for RecognitionService.SERVICE_INTERFACE in the
        // package manager.
        val service = ComponentName(act.packageName, "device.SpeechService")
        shadowOf(act.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    /**
     * This is the recognizer created most recently, that is, by startListening.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun lastEvent(): Map<*, *> {
        // idle() runs the tasks waiting on the main looper, so events posted there reach
        // dart.events before the last one is read.
        shadowOf(Looper.getMainLooper()).idle()
        return dart.events.last().second as Map<*, *>
    }

    @Test fun resultReachesDart() {
        installRecognizer()
        // Before initXF, startListening answers with the error code NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", dart.call(CHANNEL, "startListening").code)
        assertEquals("success null", dart.call(CHANNEL, "initXF").toString())
        assertEquals("success null", dart.call(CHANNEL, "startListening").toString())
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("午饭二十五元"))
        })
        val event = lastEvent()
        assertEquals("onSpeechRecognition", event["method"])
        assertEquals("午饭二十五元", event["text"])
    }

    @Test fun noRecognizerOnDeviceFailsTheStart() {
        dart.call(CHANNEL, "initXF")
        // With no recognition service installed, startListening answers START_FAILED and also
        // sends an event with code NO_RECOGNIZER.
        assertEquals("START_FAILED", dart.call(CHANNEL, "startListening").code)
        assertEquals("NO_RECOGNIZER", lastEvent()["code"])
    }

    @Test fun levelsAreScaledAndErrorsNamed() {
        installRecognizer()
        dart.call(CHANNEL, "initXF")
        dart.call(CHANNEL, "startListening")
        recognizer().triggerOnRmsChanged(4f)
        recognizer().triggerOnRmsChanged(-5f)
        recognizer().triggerOnRmsChanged(20f)
        // Each RMS level becomes one entry in the volumes list: 4 gives 12, -5 gives 0 and 20
        // gives 30. The last event holds all three levels so far.
        assertEquals(listOf(12, 0, 30), lastEvent()["volumes"])
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        val error = lastEvent()
        assertEquals("没有识别到语音", error["error"])
        // The error event carries a named message and the numeric ERROR_NO_MATCH as the string
        // "7".
        assertEquals("7", error["code"])
    }

    private companion object {
        const val CHANNEL = "flutter_xunfei"
        const val EVENTS = "flutter_xf_event"
    }
}
