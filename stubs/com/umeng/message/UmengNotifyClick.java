// A stand-in for Umeng push's com.umeng.message.UmengNotifyClick (not in the served
// com.umeng.umsdk:push:6.0.1): on a vendor-channel notification click it reads the push payload
// (JSON) that the vendor channel put on the intent, under the extra the served SDK's default
// parsers read (Huawei "extras", OPPO, vivo and Meizu payloads), and hands it to onMessage as the
// served SDK's UMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import com.umeng.message.entity.UMessage;
import org.android.agoo.common.AgooConstants;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
  private static final String[] PAYLOAD_KEYS = {
    "extras",
    AgooConstants.MESSAGE_OPPO_PAYLOAD,
    AgooConstants.MESSAGE_VIVO_PAYLOAD,
    AgooConstants.MESSAGE_MEIZU_PAYLOAD
  };

  public void onCreate(Activity activity, Intent intent) {
    handle(intent);
  }

  public void onNewIntent(Intent intent) {
    handle(intent);
  }

  public abstract void onMessage(UMessage msg);

  private void handle(Intent intent) {
    String payload = null;
    for (String key : PAYLOAD_KEYS) {
      payload = intent.getStringExtra(key);
      if (payload != null) {
        break;
      }
    }
    if (payload == null) {
      throw new IllegalArgumentException("no push payload on the intent");
    }
    try {
      onMessage(new UMessage(new JSONObject(payload)));
    } catch (JSONException e) {
      throw new IllegalArgumentException("bad push payload: " + payload, e);
    }
  }
}
