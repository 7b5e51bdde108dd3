// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's messenger. The Android side registers its channel handlers here; the dart* members
 * are the Dart side: they call those handlers, listen to event channels and answer invokeMethod.
 */
public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  @Override
  public void send(String channel, Object message, Object reply) {
    MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
    MethodChannel.Result result = reply instanceof MethodChannel.Result ? (MethodChannel.Result) reply : null;
    if (dart == null) {
      if (result != null) result.notImplemented();
      return;
    }
    dart.onMethodCall((MethodCall) message, result != null ? result : new MethodChannel.Result() {
      @Override public void success(Object value) {}
      @Override public void error(String code, String msg, Object details) {}
      @Override public void notImplemented() {}
    });
  }

  /** Dart calls a method on a channel; with no handler it is not implemented (MissingPluginException). */
  public void dartInvokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMessage(new MethodCall(method, arguments), result);
  }

  /** Dart listens to an event channel with the given sink. */
  public void dartListen(String channel, Object arguments, EventChannel.EventSink sink) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler != null) handler.onMessage(new MethodCall("listen", arguments), sink);
  }

  /** Dart stops listening to an event channel. */
  public void dartCancel(String channel, Object arguments) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler != null) handler.onMessage(new MethodCall("cancel", arguments), null);
  }

  /** Dart's handler of the calls the Android side invokes on a channel. */
  public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) dartHandlers.remove(channel);
    else dartHandlers.put(channel, handler);
  }
}
