// SKELETON: replaced by issue 7's work
package com.bytedance.ads.convert.depend;

public interface CustomOaidCallback {
  String get();
}
