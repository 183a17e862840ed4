/*
 * Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine, reduced to what the host uses:
 * its DartExecutor, whose messenger carries the platform channels to and from the Dart UI.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
