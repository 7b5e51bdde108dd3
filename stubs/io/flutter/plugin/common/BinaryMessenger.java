// Stand-in for the Flutter embedding (io.flutter): the engine is a host program no registry serves.
package io.flutter.plugin.common;

/**
 * Carries channel messages between the Android side and the Dart side, as plain Java objects with
 * no codec: a method call travels as a {@link MethodCall}, its answer as a {@link MethodChannel.Result}
 * or an {@link EventChannel.EventSink}.
 */
public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(Object message, Object reply);
  }

  /** Registers the Android side's handler of a channel; null removes it. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  /** Sends a message from the Android side to whatever the Dart side listens with on the channel. */
  void send(String channel, Object message, Object reply);
}
