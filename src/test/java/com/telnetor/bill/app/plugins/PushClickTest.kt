/*
 * These tests check that MfrMessageActivity, opened as a vendor push click with the payload under
 * one of the extras UmengNotifyClick reads, starts MainActivity carrying that payload. click
 * builds the activity through its lifecycle, checks that it finished itself, and returns the next
 * intent it started, as recorded by the Robolectric shadow.
 */
package com.telnetor.bill.app.plugins

import android.content.Intent
import com.telnetor.bill.app.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.MfrMessageActivity

/** Job 18: a vendor push click on MfrMessageActivity opens MainActivity with umeng_raw. */
@RunWith(RobolectricTestRunner::class)
class PushClickTest {
    private fun click(extra: String, payload: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MfrMessageActivity::class.java).putExtra(extra, payload)
        val act = Robolectric.buildActivity(MfrMessageActivity::class.java, intent).setup().get()
        // The click activity only forwards the payload. It has to finish itself rather than stay
        // on the back stack.
        assertTrue(act.isFinishing)
        return shadowOf(act).nextStartedActivity
    }

    @Test fun clickOpensMainWithThePayload() {
        val payload = """{"msg_id":"uu01","display_type":"notification","body":{"title":"账单","text":"本月账单"},"extra":{"page":"bill"}}"""
        val opened = click("extras", payload)
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // The payload is compared in JSONObject's serialised form, because the forwarded extra is
        // that form and not the raw text.
        assertEquals(JSONObject(payload).toString(), opened.getStringExtra("umeng_raw"))
        assertTrue(opened.getBooleanExtra("from_push_click", false))
        // CLEAR_TOP with SINGLE_TOP lets a MainActivity that is already running receive the intent
        // in onNewIntent instead of opening a second copy.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.flags)
    }

    @Test fun unreadablePayloadStillOpensMain() {
        // UMessage needs msg_id, display_type and body.
        val opened = click("oppo_payload", """{"title":"t"}""")
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // Even so, MainActivity opens, and umeng_raw is an empty string rather than missing.
        assertEquals("", opened.getStringExtra("umeng_raw"))
    }
}
