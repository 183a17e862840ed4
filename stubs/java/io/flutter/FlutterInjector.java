/*
 * Stand-in for Flutter's io.flutter.FlutterInjector: the process-wide holder of the FlutterLoader.
 */
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
  private static final FlutterInjector instance = new FlutterInjector();

  private final FlutterLoader flutterLoader = new FlutterLoader();

  public static FlutterInjector instance() {
    return instance;
  }

  public FlutterLoader flutterLoader() {
    return flutterLoader;
  }
}
