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
import androidx.work.WorkQuery;

import io.alrinix.flutter.AlrinixActivity;

public final class FirstStartPromptsActivityResultCallback implements ActivityResultCallback {
    public final int classId;
    public final WorkQuery query;

    public FirstStartPromptsActivityResultCallback(WorkQuery query, int classId) {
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
                    // The query's mIds field must hold the AlrinixActivity, or the cast throws
                    // ClassCastException.
                    AlrinixActivity activity = (AlrinixActivity) query.mIds;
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
