/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodCall: the method name and the arguments of
 * one call on a method channel, as decoded by StandardMethodCodec.
 */
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(@NonNull String method, @Nullable Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /**
   * The value under [key] when the arguments are a map; null when there are no arguments. Any
   * other arguments throw ClassCastException, as Flutter's does.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T argument(@NonNull String key) {
    if (arguments == null) return null;
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    throw new ClassCastException();
  }
}
