/*
 * Dialog button handler whose classId picks the action. Case 0 requests the notification
 * permission, case 1 skips straight to query.askBattery(), and any other value calls
 * query.showLaterHint().
 */
package io.nekohasekai.sagernet.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import androidx.activity.result.ActivityResultRegistry$register$2;
import androidx.work.WorkQuery;

public final class FirstStartPromptsClickListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final WorkQuery query;

    public FirstStartPromptsClickListener(WorkQuery query, int classId) {
        this.classId = classId;
        this.query = query;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (classId) {
            case 0:
                {
                    // The launcher comes from query.mUniqueWorkNames. The permission answer
                    // arrives later through the callback registered with that launcher, not here.
                    try {
                        ((ActivityResultRegistry$register$2) query.mUniqueWorkNames)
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
