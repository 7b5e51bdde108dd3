// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
