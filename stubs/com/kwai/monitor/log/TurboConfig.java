// A stand-in for the Kwai (Kuaishou) attribution SDK's com.kwai.monitor.log.TurboConfig, which no
// registry serves: it only keeps what the builder was given, for TurboAgent.init to log.
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {
  final String appId;
  final String appName;
  final String appChannel;
  final boolean enableDebug;
  final OAIDProxy oaidProxy;

  private TurboConfig(TurboConfigBuilder b) {
    appId = b.appId;
    appName = b.appName;
    appChannel = b.appChannel;
    enableDebug = b.enableDebug;
    oaidProxy = b.oaidProxy;
  }

  public static class TurboConfigBuilder {
    private String appId;
    private String appName;
    private String appChannel;
    private boolean enableDebug;
    private OAIDProxy oaidProxy;

    public static TurboConfigBuilder create(Context context) {
      return new TurboConfigBuilder();
    }

    public TurboConfigBuilder setAppId(String v) {
      appId = v;
      return this;
    }

    public TurboConfigBuilder setAppName(String v) {
      appName = v;
      return this;
    }

    public TurboConfigBuilder setAppChannel(String v) {
      appChannel = v;
      return this;
    }

    public TurboConfigBuilder setEnableDebug(boolean v) {
      enableDebug = v;
      return this;
    }

    public TurboConfigBuilder setOAIDProxy(OAIDProxy v) {
      oaidProxy = v;
      return this;
    }

    public TurboConfig build() {
      return new TurboConfig(this);
    }
  }
}
