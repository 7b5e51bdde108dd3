// SKELETON: replaced by issue 7's work
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {
  public static class TurboConfigBuilder {
    public static TurboConfigBuilder create(Context c) { return new TurboConfigBuilder(); }
    public TurboConfigBuilder setAppId(String v) { return this; }
    public TurboConfigBuilder setAppName(String v) { return this; }
    public TurboConfigBuilder setAppChannel(String v) { return this; }
    public TurboConfigBuilder setEnableDebug(boolean v) { return this; }
    public TurboConfigBuilder setOAIDProxy(OAIDProxy v) { return this; }
    public TurboConfig build() { return new TurboConfig(); }
  }
}
