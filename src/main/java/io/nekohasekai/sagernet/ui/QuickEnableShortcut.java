/*
 * Activity with no UI that starts the service quickly when it is stopped or idle, reports use of
 * the enable shortcut, and closes itself.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.database.DataStore;

public final class QuickEnableShortcut extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller that fails CallerCheck.isTrustedCaller gets no action, and the activity just
        // finishes.
        if (!CallerCheck.isTrustedCaller(this)) {
            this.finish();
        } else {
            BaseService.State state = DataStore.serviceState;
            // A start is requested only from Stopped or Idle. In any other state, the launch only
            // reports usage and closes.
            if (state == BaseService.State.Stopped || state == BaseService.State.Idle) {
                SagerNet.startServiceQuick(false);
            }

            // ShortcutManager exists only from API 25, so older devices skip reporting the use.
            if (Build.VERSION.SDK_INT >= 25) {
                ContextCompat.getSystemService(this, ShortcutManager.class).reportShortcutUsed("enable");
            }

            this.finish();
        }
    }
}
