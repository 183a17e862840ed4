/*
 * Dialog button handler whose classId picks the action. Case 0 requests the notification
 * permission, case 1 skips straight to query.askBattery(), and any other value calls
 * query.showLaterHint().
 */
package io.nekohasekai.sagernet.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;


public final class FirstStartPromptsClickListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final FirstStartPrompts query;

    public FirstStartPromptsClickListener(FirstStartPrompts query, int classId) {
        this.classId = classId;
        this.query = query;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (classId) {
            case 0:
                {
                    // The launcher is query.notificationPermission. The permission answer
                    // arrives later through the callback registered with that launcher, not here.
                    try {
                        query.notificationPermission
                                .launch("android.permission.POST_NOTIFICATIONS");
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the request, the flow moves on to the battery
                        // prompt instead of stopping.
                        query.askBattery();
                    }
                    break;
                }
            case 1:
                {
                    query.askBattery();
                    break;
                }
            default:
                {
                    query.showLaterHint();
                    break;
                }
        }
    }
}
