// SKELETON: replaced by issue 7's work
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.depend.CustomAndroidIDCallback;
import com.bytedance.ads.convert.depend.CustomOaidCallback;

public class BDConvertConfig {
  public void setAutoSendLaunchEvent(boolean v) {}
  public void setEnableLog(boolean v) {}
  public void setPlaySessionEnable(boolean v) {}
  public void setEnableOAID(boolean v) {}
  public void setCustomAndroidIDCallback(CustomAndroidIDCallback c) {}
  public void setCustomOaidCallback(CustomOaidCallback c) {}
}
