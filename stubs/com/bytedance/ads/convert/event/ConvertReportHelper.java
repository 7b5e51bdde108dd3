// A stand-in for the ByteDance (Ocean Engine) conversion SDK's
// com.bytedance.ads.convert.event.ConvertReportHelper, which no registry serves. An attribution
// service is not rebuilt here: each event is logged (tag "ConvertReportHelper") with its values.
package com.bytedance.ads.convert.event;

import android.util.Log;
import org.json.JSONObject;

public class ConvertReportHelper {
  private static final String TAG = "ConvertReportHelper";

  public static void onEventRegister(String method, boolean success) {
    Log.i(TAG, "onEventRegister method=" + method + " success=" + success);
  }

  public static void onEventPurchase(String type, String name, String id, int qty, String pay,
      String currency, boolean success, int amount) {
    Log.i(TAG, "onEventPurchase type=" + type + " name=" + name + " id=" + id + " quantity=" + qty
        + " payMethod=" + pay + " currency=" + currency + " success=" + success + " amount=" + amount);
  }

  public static void onEventV3(String event, JSONObject params) {
    Log.i(TAG, "onEventV3 event=" + event + " params=" + params);
  }
}
