// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

/** The engine's plugins: attached to the engine when added, and to the activity the engine shows in. */
public class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void attachToActivity(final Activity activity) {
    activityBinding = () -> activity;
    for (FlutterPlugin p : plugins) {
      if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
    }
  }

  public void detachFromActivity() {
    if (activityBinding == null) return;
    activityBinding = null;
    for (FlutterPlugin p : plugins) {
      if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
    }
  }

  public void removeAll() {
    detachFromActivity();
    for (FlutterPlugin p : plugins) p.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
