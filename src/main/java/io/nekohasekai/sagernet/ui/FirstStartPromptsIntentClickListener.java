/*
 * Dialog button handler that launches the stored intent through the launcher held in query.mTags.
 */
package io.nekohasekai.sagernet.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.result.ActivityResultRegistry$register$2;
import androidx.work.WorkQuery;

public final class FirstStartPromptsIntentClickListener implements DialogInterface.OnClickListener {
    public final WorkQuery query;
    public final Intent intent;

    public FirstStartPromptsIntentClickListener(WorkQuery query, Intent intent) {
        this.query = query;
        this.intent = intent;
    }

    public final void onClick(DialogInterface dialog, int which) {
        try {
            ((ActivityResultRegistry$register$2) query.mTags).launch(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            query.showLaterHint();
        }
    }
}
