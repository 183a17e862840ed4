/*
 * Dialog button handler that launches the stored intent through query.batterySettings.
 */
package io.nekohasekai.sagernet.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;


public final class FirstStartPromptsIntentClickListener implements DialogInterface.OnClickListener {
    public final FirstStartPrompts query;
    public final Intent intent;

    public FirstStartPromptsIntentClickListener(FirstStartPrompts query, Intent intent) {
        this.query = query;
        this.intent = intent;
    }

    public final void onClick(DialogInterface dialog, int which) {
        try {
            query.batterySettings.launch(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            query.showLaterHint();
        }
    }
}
