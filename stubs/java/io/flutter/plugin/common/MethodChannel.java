/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: method calls on a named channel
 * of a BinaryMessenger, in StandardMethodCodec bytes.
 *
 * invokeMethod sends an encoded call and turns the reply back into one Result callback: a success
 * envelope calls success, an error envelope calls error, and no reply at all (nobody handles the
 * channel, or the handler answered notImplemented) calls notImplemented. setMethodCallHandler
 * decodes each incoming call for the handler and encodes what it answers; a handler that throws is
 * answered with an "error" envelope carrying the exception's message.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

  public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void invokeMethod(@NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
    messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
        callback == null ? null : reply -> {
          if (reply == null) {
            callback.notImplemented();
            return;
          }
          Object result;
          try {
            result = codec.decodeEnvelope(reply);
          } catch (FlutterException e) {
            callback.error(e.code, e.getMessage(), e.details);
            return;
          }
          callback.success(result);
        });
  }

  public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      MethodCall call = codec.decodeMethodCall(message);
      try {
        handler.onMethodCall(call, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(codec.encodeSuccessEnvelope(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        });
      } catch (RuntimeException e) {
        reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
      }
    });
  }

  /** The answer to one call: exactly one of its methods is called, once. */
  public interface Result {
    void success(@Nullable Object result);

    void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
  }
}
