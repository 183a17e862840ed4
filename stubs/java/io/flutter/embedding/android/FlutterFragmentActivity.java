/*
 * Stand-in for Flutter's io.flutter.embedding.android.FlutterFragmentActivity: a FragmentActivity
 * that owns one FlutterEngine. It creates the engine in onCreate and hands it to
 * configureFlutterEngine, and hands it to cleanUpFlutterEngine in onDestroy before the activity
 * goes, as Flutter's host does. There is no Flutter view: the Dart UI is played by the start
 * through the engine's messenger.
 */
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(flutterEngine);
    flutterEngine = null;
    super.onDestroy();
  }

  /**
   * Where a host wires its channels. Flutter's own body registers the generated plugins; this
   * build has none, so there is nothing to add here.
   */
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {}

  /** Where a host detaches what configureFlutterEngine wired; Flutter's own body is empty too. */
  public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {}

  /** The engine between onCreate and onDestroy (protected in Flutter; public so the start reaches it). */
  @Nullable
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
