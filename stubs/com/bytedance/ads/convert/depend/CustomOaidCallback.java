// A stand-in for the ByteDance (Ocean Engine) conversion SDK's
// com.bytedance.ads.convert.depend.CustomOaidCallback, which no registry serves: the app supplies
// the OAID through it.
package com.bytedance.ads.convert.depend;

public interface CustomOaidCallback {
  String get();
}
