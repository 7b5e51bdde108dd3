/*
 * Receives a push notification click, lets UmengNotifyClick parse the incoming intent, and
 * forwards the message's raw payload to the app's MainActivity before closing itself. Both
 * onCreate and onNewIntent give the intent to the same click handler, whose onMessage callback
 * calls openMainAndFinish. If the handler throws, the main screen opens with an empty payload
 * instead.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage

class MfrMessageActivity : Activity() {

    companion object {
        private const val TAG = "MfrMessageActivity"
    }

    private val click = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage) {
            // A null raw payload becomes an empty string, so the extra is always a non-null
            // String.
            val raw = msg.raw?.toString() ?: ""
            Log.d(TAG, "onMessage raw: $raw")
            openMainAndFinish(raw)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            click.onCreate(this, intent)
        } catch (t: Throwable) {
            Log.e(TAG, "click.onCreate error", t)
            openMainAndFinish("")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that openMainAndFinish copies the data from the newest
        // click, not the one that created the activity.
        setIntent(intent)
        try {
            click.onNewIntent(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "click.onNewIntent error", t)
            openMainAndFinish("")
        }
    }

    private fun openMainAndFinish(umengRaw: String) {
        // 确保一定在 UI 线程 finish
        runOnUiThread {
            try {
                // MainActivity is looked up by name under the app's package; if that class is
                // missing, the catch logs it and finish still runs.
                Intent(this, Class.forName("$packageName.MainActivity")).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    // 保留原 Intent 的 data
                    data = intent?.data
                    putExtra("umeng_raw", umengRaw)
                    putExtra("from_push_click", true)
                }.also { startActivity(it) }
            } catch (t: Throwable) {
                Log.e(TAG, "openMainAndFinish error", t)
            } finally {
                finish() // 无论如何都关掉自己
            }
        }
    }
}
