/*
 * Stand-in for Flutter's io.flutter.embedding.engine.loader.FlutterLoader. Flutter's loader finds
 * the engine library and the app's Dart assets; here there are neither, so starting it keeps only
 * Flutter's rule that it is started from the main thread.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Looper;
import androidx.annotation.NonNull;

public final class FlutterLoader {
  public void startInitialization(@NonNull Context applicationContext) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("startInitialization must be called on the main thread");
    }
  }
}
