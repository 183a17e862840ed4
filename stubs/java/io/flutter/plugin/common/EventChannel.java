/*
 * Stand-in for Flutter's io.flutter.plugin.common.EventChannel: a stream of events from the
 * platform to Dart on a named channel, in StandardMethodCodec bytes.
 *
 * Dart opens the stream with a "listen" method call and closes it with "cancel"; the handler set
 * here gets onListen with a fresh EventSink, or onCancel. A second "listen" cancels the open stream
 * first; a "cancel" with no open stream, or a handler that throws, is answered with an "error"
 * envelope. Each event goes to Dart as a message on the channel's name: a success envelope, an
 * error envelope, or an empty message for the end of the stream. A sink that was replaced,
 * cancelled or ended sends nothing more.
 */
package io.flutter.plugin.common;

import androidx.annotation.Nullable;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(@Nullable StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
    private final StreamHandler handler;
    /** The sink of the open stream; null while Dart is not listening. */
    private final AtomicReference<EventSink> activeSink = new AtomicReference<>(null);

    IncomingStreamRequestHandler(StreamHandler handler) {
      this.handler = handler;
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
      MethodCall call = codec.decodeMethodCall(message);
      try {
        if (call.method.equals("listen")) {
          EventSink sink = new Sink();
          if (activeSink.getAndSet(sink) != null) handler.onCancel(null);
          handler.onListen(call.arguments, sink);
        } else if (call.method.equals("cancel")) {
          if (activeSink.getAndSet(null) == null) {
            reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
            return;
          }
          handler.onCancel(call.arguments);
        } else {
          reply.reply(null);
          return;
        }
        reply.reply(codec.encodeSuccessEnvelope(null));
      } catch (RuntimeException e) {
        // A stream whose listen or cancel failed is closed: its sink sends nothing.
        activeSink.set(null);
        reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
      }
    }

    private final class Sink implements EventSink {
      private final AtomicBoolean hasEnded = new AtomicBoolean(false);

      @Override
      public void success(Object event) {
        if (hasEnded.get() || activeSink.get() != this) return;
        messenger.send(name, codec.encodeSuccessEnvelope(event), null);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (hasEnded.get() || activeSink.get() != this) return;
        messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), null);
      }

      @Override
      public void endOfStream() {
        if (hasEnded.getAndSet(true) || activeSink.get() != this) return;
        messenger.send(name, null, null);
      }
    }
  }
}
