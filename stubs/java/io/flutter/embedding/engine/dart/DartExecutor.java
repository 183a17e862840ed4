/*
 * Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, reduced to the engine's
 * in-process messenger between the platform and the Dart UI.
 *
 * It holds two handler maps, one per side, and two ends. getBinaryMessenger is the platform's end,
 * the one the channels are built on: its setMessageHandler fills the platform map, and its send
 * reaches the handler the Dart side set for that channel name. getDartSide is the Dart UI's end,
 * which the start uses to play the UI: the same, the other way round. A message is delivered on the
 * calling thread, and so is its reply. As in the engine, the bytes travel as a copy of the sender's
 * buffer up to its position, read from position 0, and a message that no handler takes is answered
 * with no reply bytes (null), which a MethodChannel reports as notImplemented.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor {
  /** Handlers set on the platform's end, reached by what the Dart side sends. */
  private final Map<String, BinaryMessenger.BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
  /** Handlers set on the Dart side's end, reached by what the platform sends. */
  private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
  private final BinaryMessenger binaryMessenger = new End(platformHandlers, dartHandlers);
  private final BinaryMessenger dartSide = new End(dartHandlers, platformHandlers);

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }

  /** The Dart UI's end of the messenger (the engine has no such Java end; the start plays the UI). */
  public BinaryMessenger getDartSide() {
    return dartSide;
  }

  private static final class End implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> own;
    private final Map<String, BinaryMessageHandler> peer;

    End(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> peer) {
      this.own = own;
      this.peer = peer;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      BinaryReply reply = bytes -> {
        if (callback != null) callback.reply(carry(bytes));
      };
      BinaryMessageHandler handler = peer.get(channel);
      if (handler == null) {
        reply.reply(null);
      } else {
        handler.onMessage(carry(message), reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        own.remove(channel);
      } else {
        own.put(channel, handler);
      }
    }
  }

  /** The bytes before [buffer]'s position, in a new buffer read from 0; null stays null. */
  private static ByteBuffer carry(ByteBuffer buffer) {
    if (buffer == null) return null;
    ByteBuffer copy = ByteBuffer.allocateDirect(buffer.position());
    copy.put(buffer.duplicate().flip());
    return copy.flip();
  }
}
