/*
 * Wraps Android's SpeechRecognizer for one-shot Simplified Chinese dictation and reports to
 * Flutter through an EventSink. Events are maps whose "method" key is onVolume,
 * onSpeechRecognition or onError. start, stop, cancel and destroy re-post themselves to the main
 * looper when called from another thread. The recognizer is created lazily, and start rebuilds it
 * after destroy. The listener maintains a rolling window of volume levels and the listening flag
 * that stop checks. Every event is posted to the main thread and checks the sink again at
 * delivery.
 */
package com.dalterel.flutter_xunfei;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import io.flutter.plugin.common.EventChannel.EventSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XunfeiPlugin {
  /**
   * start returns SUCCESS or one of these negative codes, and may also return the recognizer's
   * insufficient-permissions constant.
   */
  public static final int SUCCESS = 0;
  private static final int ERROR_RECOGNIZER_UNAVAILABLE = -1;
  private static final int ERROR_START_EXCEPTION = -2;

  /**
   * Null when no recognition service is available or after destroy.
   */
  SpeechRecognizer speechRecognizer;
  EventSink eventSink;

  Handler handler = new Handler(Looper.getMainLooper());
  Context context;

  /**
   * Rolling window of at most 60 scaled levels, cleared at each start and copied into every volume
   * and result event.
   */
  List<Integer> volumes = new ArrayList<>();
  /**
   * True from a normal startListening return until end of speech, error, result or cancel; stop
   * acts only while it is set.
   */
  boolean listening = false;

  XunfeiPlugin(Context context) {
    this.context = context.getApplicationContext();
    // Leaves the recognizer null if the device has no recognition service; start retries creation.
    createRecognizer();
  }

  public void initEvent(EventSink eventSink) {
    this.eventSink = eventSink;
  }

  public int start() {
    // Clearing first keeps the window to this session; the deferred re-run clears it again, which
    // does no harm.
    volumes.clear();

    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      sendError("当前设备没有可用的系统语音识别服务", "NO_RECOGNIZER");
      return ERROR_RECOGNIZER_UNAVAILABLE;
    }

    // SpeechRecognizer must be used from the main thread
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // The re-run's return value is discarded, so the caller gets SUCCESS and learns of failures
      // only through onError events.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              start();
            }
          });
      return SUCCESS;
    }

    // No-op when a recognizer exists; rebuilds one after destroy.
    createRecognizer();
    if (speechRecognizer == null) {
      sendError("语音识别初始化失败", "NOT_INITIALIZED");
      return ERROR_RECOGNIZER_UNAVAILABLE;
    }

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN");
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The formatting extra is only added on API 33 and newer.
      intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, "latency");
    }

    try {
      // Set before the call and reset in both catches, so it stays true only when startListening
      // returned normally.
      listening = true;
      speechRecognizer.startListening(intent);
      return SUCCESS;
    } catch (SecurityException e) {
      listening = false;
      // The same code that onError sends for the same cause.
      sendError("请开启麦克风权限", String.valueOf(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS));
      return SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
    } catch (Throwable e) {
      listening = false;
      String message = e.getMessage() == null ? "语音识别启动失败" : e.getMessage();
      sendError(message, "START_EXCEPTION");
      return ERROR_START_EXCEPTION;
    }
  }

  public void stop() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              stop();
            }
          });
      return;
    }

    // Skipped once the session has ended through speech end, a result or an error.
    if (speechRecognizer != null && listening) {
      speechRecognizer.stopListening();
    }
  }

  public void cancel() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              cancel();
            }
          });
      return;
    }

    // Cleared before cancelling so a following stop does nothing.
    listening = false;
    if (speechRecognizer != null) {
      speechRecognizer.cancel();
    }
  }

  public void destroy() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              destroy();
            }
          });
      return;
    }

    if (speechRecognizer != null) {
      speechRecognizer.destroy();
      // Nulling lets the next start build a new recognizer through createRecognizer.
      speechRecognizer = null;
    }
  }

  private void createRecognizer() {
    if (speechRecognizer != null || !SpeechRecognizer.isRecognitionAvailable(context)) {
      return;
    }

    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
    speechRecognizer.setRecognitionListener(mRecognizerListener);
  }

  private RecognitionListener mRecognizerListener =
      new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {}

        @Override
        public void onBeginningOfSpeech() {}

        @Override
        public void onRmsChanged(float rmsdB) {
          // Scale the RMS level to 0..30 and keep the latest 60 samples
          int volume = Math.max(0, Math.min(30, Math.round((rmsdB + 2f) * 2f)));
          volumes.add(volume);
          if (volumes.size() > 60) {
            // The 61st sample pushes out the oldest, so the window keeps the latest 60.
            volumes.remove(0);
          }
          // Each RMS callback sends the whole window, not just the new level.
          sendVolume();
        }

        @Override
        public void onBufferReceived(byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {
          listening = false;
        }

        @Override
        public void onError(int error) {
          listening = false;
          sendError(errorMessage(error), String.valueOf(error));
        }

        @Override
        public void onResults(Bundle results) {
          listening = false;
          // With EXTRA_MAX_RESULTS set to 1, the first entry is the only candidate expected.
          sendRecognitionResult(bestResult(results));
        }

        @Override
        public void onPartialResults(Bundle partialResults) {}

        @Override
        public void onEvent(int eventType, Bundle params) {}
      };

  private String bestResult(Bundle results) {
    ArrayList<String> values =
        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (values == null || values.isEmpty()) {
      // A missing or empty result list is sent as empty text rather than as an error.
      return "";
    }
    return values.get(0);
  }

  private void sendVolume() {
    if (eventSink == null) {
      return;
    }

    final Map<String, Object> map = new HashMap<>();
    map.put("method", "onVolume");
    // A new list, so samples added later do not change an event already queued.
    map.put("volumes", new ArrayList<>(volumes));
    sendEvent(map);
  }

  private void sendRecognitionResult(String text) {
    if (eventSink == null) {
      return;
    }

    final Map<String, Object> map = new HashMap<>();
    map.put("method", "onSpeechRecognition");
    map.put("text", text == null ? "" : text);
    // No audio file is recorded, so the path is always empty.
    map.put("filePath", "");
    map.put("volumes", new ArrayList<>(volumes));
    sendEvent(map);
  }

  private void sendError(String error, String code) {
    if (eventSink == null) {
      return;
    }

    final Map<String, Object> map = new HashMap<>();
    map.put("method", "onError");
    map.put("error", error);
    map.put("code", code);
    sendEvent(map);
  }

  private void sendEvent(final Map<String, Object> map) {
    // Posted to the main thread, with the sink checked again at run time because initEvent(null)
    // may clear it before the runnable executes.
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            if (eventSink != null) {
              eventSink.success(map);
            }
          }
        });
  }

  private String errorMessage(int error) {
    // Network and timeout, and server and server-disconnected, share messages; unlisted codes get
    // the generic message.
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO:
        return "录音失败，请稍后再试";
      case SpeechRecognizer.ERROR_CLIENT:
        return "语音识别客户端异常，请稍后再试";
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        return "语音识别网络异常，请检查网络后重试";
      case SpeechRecognizer.ERROR_NO_MATCH:
        return "没有识别到语音";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        return "语音识别正在运行，请稍后再试";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return "请开启麦克风权限";
      case SpeechRecognizer.ERROR_SERVER:
      case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
        return "系统语音识别服务异常，请稍后再试";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        return "没有检测到说话声音";
      case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
        return "语音识别请求过于频繁，请稍后再试";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
        return "当前系统语音服务不支持中文识别";
      case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
        return "当前系统语音服务中文模型不可用";
      default:
        return "语音识别失败，请稍后再试";
    }
  }
}
