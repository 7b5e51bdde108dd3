// A stand-in for the Kwai (Kuaishou) attribution SDK's com.kwai.monitor.log.TurboAgent, which no
// registry serves. An attribution service is not rebuilt here: each call is logged (tag
// "TurboAgent") with the values it was given.
package com.kwai.monitor.log;

import android.util.Log;

public class TurboAgent {
  private static final String TAG = "TurboAgent";

  public static void init(TurboConfig c) {
    // The OAID is read through the proxy, as the SDK would; without a proxy there is none.
    String oaid = c.oaidProxy == null ? null : c.oaidProxy.getOAID();
    Log.i(TAG, "init appId=" + c.appId + " appName=" + c.appName + " appChannel=" + c.appChannel
        + " enableDebug=" + c.enableDebug + " oaid=" + oaid);
  }

  public static void onAppActive() {
    Log.i(TAG, "onAppActive");
  }

  public static void onRegister() {
    Log.i(TAG, "onRegister");
  }

  public static void onNextDayStay() {
    Log.i(TAG, "onNextDayStay");
  }

  public static void onWeekStay() {
    Log.i(TAG, "onWeekStay");
  }

  public static void onPay(double amount) {
    Log.i(TAG, "onPay amount=" + amount);
  }

  public static void onOrderPayed(double amount) {
    Log.i(TAG, "onOrderPayed amount=" + amount);
  }

  public static void reportKeyPathOptimization(String event) {
    Log.i(TAG, "reportKeyPathOptimization event=" + event);
  }
}
