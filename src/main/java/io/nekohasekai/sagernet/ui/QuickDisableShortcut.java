/*
 * Activity with no UI that stops the service when that is allowed, reports use of the disable
 * shortcut, and closes itself.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.database.DataStore;

public final class QuickDisableShortcut extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller that fails CallerCheck.isTrustedCaller gets no action, and the activity just
        // finishes.
        if (!CallerCheck.isTrustedCaller(this)) {
            this.finish();
        } else {
            // Stopping is requested only when the current state allows it, so a tap at any other
            // time does nothing to the service.
            if (DataStore.serviceState.getCanStop()) {
                SagerNet.stopService();
            }

            // ShortcutManager exists only from API 25, so older devices skip reporting the use.
            if (Build.VERSION.SDK_INT >= 25) {
                ContextCompat.getSystemService(this, ShortcutManager.class).reportShortcutUsed("disable");
            }

            this.finish();
        }
    }
}
