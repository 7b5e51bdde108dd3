// SKELETON: replaced by issue 7's work
package com.kwai.monitor.log;

public class TurboAgent {
  public static void init(TurboConfig c) {}
  public static void onAppActive() {}
  public static void onRegister() {}
  public static void onNextDayStay() {}
  public static void onWeekStay() {}
  public static void onPay(double v) {}
  public static void onOrderPayed(double v) {}
  public static void reportKeyPathOptimization(String e) {}
}
