/*
 * These tests check that a WeChat SendAuth answer, delivered to WXEntryActivity as the intent
 * WeChat would send, reaches Dart on multi_login_kit/events. It arrives as a map of platform,
 * errCode, code and errStr, and the activity finishes in every case. answer puts the response
 * fields in a bundle, adds the token, content, SDK version, package and checksum extras, and runs
 * the activity through setup. An answer that arrives before Dart listens is held and sent on the
 * first listen only. An intent without the WeChat extras sends nothing.
 */
package com.telnetor.bill.app.plugins

import android.content.Intent
import android.os.Bundle
import com.telnetor.bill.app.MainActivity
import com.telnetor.bill.app.example.DartPlayer
import com.telnetor.bill.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 17: WeChat's login answer, opened on WXEntryActivity, reaches Dart on multi_login_kit/events. */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartPlayer(main.flutterEngine!!)

    /** The intent as WeChat sends it: the Resp's own bundle plus the extras the SDK's handleIntent checks. */
    private fun answer(errCode: Int, code: String?, errStr: String?): WXEntryActivity {
        val extras = Bundle()
        // The Resp writes its own fields into the bundle. state is set here but does not appear in
        // the event map.
        SendAuth.Resp().apply { this.errCode = errCode; this.code = code; this.errStr = errStr; state = "s" }.toBundle(extras)
        // The same content string goes on the intent and into the checksum.
        val content = "weixin://sendresp?appid=wx0001"
        // The checksum is computed over the same content, SDK_INT and package as the extras put
        // beside it, so these values must agree.
        val intent = Intent(main, WXEntryActivity::class.java).putExtras(extras)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content)
            .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
            .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
            .putExtra(ConstantsAPI.CHECK_SUM, WxChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test fun authAnswerReachesDart() {
        dart.listen(EVENTS)
        val entry = answer(0, "081AbCdEf", null)
        assertTrue(entry.isFinishing)
        // A null errStr reaches Dart as an empty string.
        assertEquals(listOf(EVENTS to mapOf("platform" to "wechat", "errCode" to 0, "code" to "081AbCdEf", "errStr" to "")), dart.events)
    }

    @Test fun answerIsCachedUntilDartListensAndSentOnce() {
        // No one is listening yet, so nothing is sent. The code is null and will arrive as "".
        answer(-2, null, "用户取消")
        assertEquals(emptyList<Any>(), dart.events)
        dart.listen(EVENTS)
        dart.cancel(EVENTS)
        dart.listen(EVENTS)
        // After listen, cancel and listen again, there is still one event: the held answer goes
        // out on the first listen and is not repeated.
        assertEquals(listOf(EVENTS to mapOf("platform" to "wechat", "errCode" to -2, "code" to "", "errStr" to "用户取消")), dart.events)
    }

    @Test fun intentNotFromWeChatIsDropped() {
        dart.listen(EVENTS)
        // A bare intent without any WeChat extras still finishes the activity, but it forwards no
        // event.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent(main, WXEntryActivity::class.java)).setup().get()
        assertTrue(entry.isFinishing)
        assertEquals(emptyList<Any>(), dart.events)
    }

    private companion object {
        const val EVENTS = "multi_login_kit/events"
    }
}
