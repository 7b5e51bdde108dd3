/*
 * Connects Flutter to the Android speech wrapper. The method channel "flutter_xunfei" sends
 * initXF, startListening, stopListening and cancel to a single XunfeiPlugin instance. The event
 * channel "flutter_xf_event" supplies the sink that instance uses to push events back. initXF must
 * run before startListening succeeds. The sink and the instance can appear in either order,
 * because each handoff passes the current sink to whichever object already exists.
 */
package com.dalterel.flutter_xunfei;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class FlutterXunfeiPlugin implements FlutterPlugin, MethodCallHandler {
  private MethodChannel channel;
  /**
   * Latest sink from the event channel, held so an instance created later by initXF still receives
   * it; null before Dart listens and after it cancels.
   */
  private EventSink eventSink;
  EventChannel eventChannel;
  private Context context;
  private BinaryMessenger messenger;
  private XunfeiPlugin xunfeiPlugin;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    messenger = flutterPluginBinding.getBinaryMessenger();

    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_xunfei");
    channel.setMethodCallHandler(this);

    eventChannel = new EventChannel(messenger, "flutter_xf_event");
    eventChannel.setStreamHandler(
        new StreamHandler() {
          @Override
          public void onListen(Object o, EventSink eventSink) {
            // Qualified because the parameter of the same name shadows the field.
            FlutterXunfeiPlugin.this.eventSink = eventSink;

            if (xunfeiPlugin != null) {
              xunfeiPlugin.initEvent(eventSink);
            }
          }

          @Override
          public void onCancel(Object o) {
            // No parameter shadows it here, so this clears the outer field.
            eventSink = null;

            if (xunfeiPlugin != null) {
              xunfeiPlugin.initEvent(null);
            }
          }
        });
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Each branch answers result exactly once; anything thrown inside becomes a NATIVE_ERROR
    // reply.
    try {
      if (call.method.equals("startListening")) {
        if (xunfeiPlugin == null) {
          result.error("NOT_INITIALIZED", "语音识别插件未初始化", null);
          return;
        }

        // SUCCESS only means the start was accepted or deferred to the main thread; results and
        // later failures arrive as events, not through this reply.
        int code = xunfeiPlugin.start();
        if (code == XunfeiPlugin.SUCCESS) {
          result.success(null);
        } else {
          result.error("START_FAILED", "语音识别启动失败，错误码：" + code, null);
        }
      } else if (call.method.equals("stopListening")) {
        // Stop and cancel report success even when initXF was never called.
        if (xunfeiPlugin != null) {
          xunfeiPlugin.stop();
        }

        result.success(null);
      } else if (call.method.equals("cancel")) {
        if (xunfeiPlugin != null) {
          xunfeiPlugin.cancel();
        }

        result.success(null);
      } else if (call.method.equals("initXF")) {
        // A repeated init releases the previous recognizer first.
        if (xunfeiPlugin != null) {
          xunfeiPlugin.destroy();
        }
        xunfeiPlugin = new XunfeiPlugin(context);
        // Passes on a sink that may already exist, since Dart can start listening before initXF.
        xunfeiPlugin.initEvent(eventSink);

        result.success(null);
      } else {
        result.notImplemented();
      }
    } catch (Throwable e) {
      result.error("NATIVE_ERROR", e.getMessage(), null);
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Dropping the instance means a later initXF builds a fresh recognizer.
    if (xunfeiPlugin != null) {
      xunfeiPlugin.destroy();
      xunfeiPlugin = null;
    }
  }
}
