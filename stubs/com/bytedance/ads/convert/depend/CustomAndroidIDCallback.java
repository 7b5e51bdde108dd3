// A stand-in for the ByteDance (Ocean Engine) conversion SDK's
// com.bytedance.ads.convert.depend.CustomAndroidIDCallback, which no registry serves: the app
// supplies the Android ID through it.
package com.bytedance.ads.convert.depend;

public interface CustomAndroidIDCallback {
  String get();
}
