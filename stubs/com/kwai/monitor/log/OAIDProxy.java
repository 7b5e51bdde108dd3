// SKELETON: replaced by issue 7's work
package com.kwai.monitor.log;

public interface OAIDProxy {
  String getOAID();
}
