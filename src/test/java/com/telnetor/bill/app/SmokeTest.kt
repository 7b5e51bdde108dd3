package com.telnetor.bill.app

import com.telnetor.bill.app.example.DartPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun ping() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartPlayer(act.flutterEngine!!)
        assertEquals("success pong", dart.call("com.telnetor.bill/auto_bill", "ping").toString())
    }
}
