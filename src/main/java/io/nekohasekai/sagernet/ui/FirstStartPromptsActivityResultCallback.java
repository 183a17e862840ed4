/*
 * One callback class serves two activity results, and classId chooses which. Case 0 handles a
 * permission request result and always continues to query.askBattery(), whatever the answer was.
 * Any other classId handles the return from a settings screen. In that case it calls
 * query.showLaterHint() if the app is still under battery optimizations.
 */
package io.nekohasekai.sagernet.ui;

import android.os.PowerManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.ComponentActivity;

public final class FirstStartPromptsActivityResultCallback implements ActivityResultCallback {
    public final int classId;
    public final FirstStartPrompts query;

    public FirstStartPromptsActivityResultCallback(FirstStartPrompts query, int classId) {
        this.classId = classId;
        this.query = query;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (classId) {
            case 0:
                {
                    Boolean granted = (Boolean) obj;
                    granted.booleanValue();
                    query.askBattery();
                    break;
                }
            default:
                {
                    ActivityResult result = (ActivityResult) obj;
                    ComponentActivity activity = query.activity;
                    // If the power service is missing or of another type, powerManager stays null
                    // and no hint is shown.
                    Object service = activity.getSystemService("power");
                    PowerManager powerManager;
                    if (service instanceof PowerManager) {
                        powerManager = (PowerManager) service;
                    } else {
                        powerManager = null;
                    }
                    // battery optimizations are still on after returning from settings
                    if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        query.showLaterHint();
                    }
                    return;
                }
        }
    }
}
