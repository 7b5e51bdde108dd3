// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /**
   * A handler's exception propagates here, unlike Flutter, which catches it and replies with an
   * error result.
   */
  public void setMethodCallHandler(final MethodCallHandler handler) {
    messenger.setMessageHandler(
        name,
        handler == null ? null : (message, reply) -> handler.onMethodCall((MethodCall) message, (Result) reply));
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback);
  }
}
