// A stand-in for the ByteDance (Ocean Engine) conversion SDK's
// com.bytedance.ads.convert.config.BDConvertConfig, which no registry serves: it only keeps what
// it is set to, for BDConvert.init to log and follow.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.depend.CustomAndroidIDCallback;
import com.bytedance.ads.convert.depend.CustomOaidCallback;

public class BDConvertConfig {
  private boolean autoSendLaunchEvent;
  private boolean enableLog;
  private boolean playSessionEnable;
  private boolean enableOAID;
  private CustomAndroidIDCallback customAndroidIDCallback;
  private CustomOaidCallback customOaidCallback;

  public void setAutoSendLaunchEvent(boolean v) {
    autoSendLaunchEvent = v;
  }

  public void setEnableLog(boolean v) {
    enableLog = v;
  }

  public void setPlaySessionEnable(boolean v) {
    playSessionEnable = v;
  }

  public void setEnableOAID(boolean v) {
    enableOAID = v;
  }

  public void setCustomAndroidIDCallback(CustomAndroidIDCallback c) {
    customAndroidIDCallback = c;
  }

  public void setCustomOaidCallback(CustomOaidCallback c) {
    customOaidCallback = c;
  }

  public boolean isAutoSendLaunchEvent() {
    return autoSendLaunchEvent;
  }

  public CustomAndroidIDCallback getCustomAndroidIDCallback() {
    return customAndroidIDCallback;
  }

  public CustomOaidCallback getCustomOaidCallback() {
    return customOaidCallback;
  }

  @Override
  public String toString() {
    return "autoSendLaunchEvent=" + autoSendLaunchEvent + " enableLog=" + enableLog
        + " playSessionEnable=" + playSessionEnable + " enableOAID=" + enableOAID;
  }
}
