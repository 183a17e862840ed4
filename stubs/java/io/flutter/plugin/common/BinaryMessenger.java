/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: sends byte messages on a named
 * channel and sets the handler that answers messages arriving on a channel name. A sent message's
 * size is its buffer's position, as the engine reads it: codec encoders leave the position there.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface BinaryMessenger {
  /** Sends [message] on [channel]; [callback] gets the reply, null when nobody handled it. */
  void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

  /** Sets the handler for messages arriving on [channel]; null removes it. */
  void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
  }

  interface BinaryReply {
    void reply(@Nullable ByteBuffer reply);
  }
}
