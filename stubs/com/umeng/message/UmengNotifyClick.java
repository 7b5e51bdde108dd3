// SKELETON: replaced by issue 7's work
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import com.umeng.message.entity.UMessage;

public abstract class UmengNotifyClick {
  public void onCreate(Activity activity, Intent intent) {}

  public void onNewIntent(Intent intent) {}

  public abstract void onMessage(UMessage msg);
}
