/*
 * Holds the result code and data intent from a screen-capture permission grant until one
 * MediaProjection is built from them. save stores both, and hasPermission checks that both are
 * set. getProjection hands them out once, clearing them before building the projection, so a
 * second call returns null until save runs again.
 */
package com.telnetor.bill.app.autobill

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

object ScreenCaptureStore {

  @Volatile private var resultCode: Int? = null
  @Volatile private var resultData: Intent? = null

  fun save(code: Int, data: Intent) {
    resultCode = code
    resultData = data
  }

  fun hasPermission(): Boolean = resultCode != null && resultData != null

  @Synchronized
  fun getProjection(context: Context): MediaProjection? {
    val code = resultCode ?: return null
    val data = resultData ?: return null

    // 只能消费一次
    clear()

    val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    return mpm.getMediaProjection(code, data)
  }

  val code: Int?
    get() = resultCode

  val data: Intent?
    get() = resultData
  @Synchronized
  fun clear() {
    resultCode = null
    resultData = null
  }
}
