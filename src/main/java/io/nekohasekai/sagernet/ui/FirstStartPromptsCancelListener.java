/*
 * Handles a dialog being cancelled, choosing by classId. Case 0 continues to askBattery, case 1
 * shows the later hint, and any other value finishes a WifiPermissionFlow with false.
 */
package io.nekohasekai.sagernet.ui;

import android.content.DialogInterface;

public final class FirstStartPromptsCancelListener implements DialogInterface.OnCancelListener {
    public final int classId;
    /**
     * This is typed as Object because its real type depends on classId. A mismatch throws
     * ClassCastException when the dialog is cancelled.
     */
    public final Object target;

    public FirstStartPromptsCancelListener(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    public final void onCancel(DialogInterface dialog) {
        switch (classId) {
            case 0:
                ((FirstStartPrompts) target).askBattery();
                break;
            case 1:
                ((FirstStartPrompts) target).showLaterHint();
                break;
            default:
                ((WifiPermissionFlow) target).finish(false);
                break;
        }
    }
}
