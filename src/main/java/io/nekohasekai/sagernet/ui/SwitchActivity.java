/*
 * Dialog-style activity that, on first creation, opens AlrinixActivity with flags that bring an
 * existing instance forward, then finishes itself.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Intent;
import android.os.Bundle;

import io.alrinix.flutter.AlrinixActivity;

public final class SwitchActivity extends ThemedActivity {
    public final boolean isDialog;

    public SwitchActivity() {
        super(0);
        isDialog = true;
    }

    @Override
    public final boolean isDialog() {
        return isDialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, for example after a configuration change, nothing is relaunched, so
        // AlrinixActivity is not started a second time.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = new Intent(this, AlrinixActivity.class);
        Intent switchIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(switchIntent);
        // Finishing right after the launch leaves only AlrinixActivity on screen.
        finish();
    }
}
