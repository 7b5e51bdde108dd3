// SKELETON: replaced by issue 7's work
package com.bytedance.ads.convert.event;

import org.json.JSONObject;

public class ConvertReportHelper {
  public static void onEventRegister(String method, boolean success) {}
  public static void onEventPurchase(String type, String name, String id, int qty, String pay, String currency, boolean success, int amount) {}
  public static void onEventV3(String event, JSONObject params) {}
}
