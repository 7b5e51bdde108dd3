// A stand-in for the ByteDance (Ocean Engine) conversion SDK's com.bytedance.ads.convert.BDConvert,
// which no registry serves. An attribution service is not rebuilt here: each call is logged (tag
// "BDConvert") with the values it was given. init reads the ids through the config's two
// callbacks and sends the launch event when the config says so.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
  private static final String TAG = "BDConvert";

  public static void init(Context context, BDConvertConfig config, Activity activity) {
    start(context, config, "activity=" + activity.getClass().getName());
  }

  public static void init(Application app, BDConvertConfig config) {
    start(app, config, "application=" + app.getClass().getName());
  }

  public static void sendLaunchEvent(Context context) {
    Log.i(TAG, "sendLaunchEvent package=" + context.getPackageName());
  }

  private static void start(Context context, BDConvertConfig config, String host) {
    Log.i(TAG, "init " + config + " androidId=" + config.getCustomAndroidIDCallback().get()
        + " oaid=" + config.getCustomOaidCallback().get() + " " + host);
    if (config.isAutoSendLaunchEvent()) {
      sendLaunchEvent(context);
    }
  }
}
