// A stand-in for the Kwai (Kuaishou) attribution SDK's com.kwai.monitor.log.OAIDProxy, which no
// registry serves: the app hands TurboAgent the device's OAID through it.
package com.kwai.monitor.log;

public interface OAIDProxy {
  String getOAID();
}
