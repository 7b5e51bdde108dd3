// SKELETON: replaced by issue 7's work
package com.bytedance.ads.convert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
  public static void init(Context c, BDConvertConfig config, Activity a) {}
  public static void init(Application app, BDConvertConfig config) {}
  public static void sendLaunchEvent(Context c) {}
}
