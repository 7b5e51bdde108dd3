package com.telnetor.bill.app.autobill

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log

/**
 * Invisible activity that asks Android for the screen capture grant, saves it in
 * ScreenCaptureStore, reports the answer to ScreenshotBillFlow and closes.
 */
class ScreenCapturePermissionActivity : Activity() {

  companion object {
    private const val TAG = "SS_PERM"
    private const val REQ_CAPTURE = 9301
    private const val EXTRA_SOURCE = "source"

    /**
     * Called with the application context, so the activity starts in a new task.
     */
    fun start(ctx: Context, source: String) {
      val it = Intent(ctx, ScreenCapturePermissionActivity::class.java)
      it.putExtra(EXTRA_SOURCE, source)
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(it)
    }
  }

  private var source = "unknown"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    source = intent.getStringExtra(EXTRA_SOURCE) ?: "unknown"
    Log.d(TAG, "request capture grant source=$source")

    val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != REQ_CAPTURE) return

    val granted = resultCode == RESULT_OK && data != null
    Log.d(TAG, "capture grant answer granted=$granted")
    if (granted) ScreenCaptureStore.save(resultCode, data!!)

    // Saved first, so the flow finds the grant in the store and retries.
    ScreenshotBillFlow.onPermissionResult(applicationContext, granted, source)
    finish()
    overridePendingTransition(0, 0)
  }
}
