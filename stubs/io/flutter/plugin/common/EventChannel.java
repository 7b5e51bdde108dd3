// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.plugin.common;

/** The Dart side listens with "listen" (handing its sink) and stops with "cancel", as in Flutter. */
public final class EventChannel {
  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(final StreamHandler handler) {
    messenger.setMessageHandler(
        name,
        handler == null ? null : (message, reply) -> {
          MethodCall call = (MethodCall) message;
          if ("listen".equals(call.method)) handler.onListen(call.arguments, (EventSink) reply);
          else if ("cancel".equals(call.method)) handler.onCancel(call.arguments);
        });
  }
}
