/*
 * Refreshes toggle widgets through Widgets.push whenever they are updated or their options, such
 * as size, change.
 */
package io.nekohasekai.sagernet.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class ToggleWidgetProvider extends AppWidgetProvider {
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // goAsync() lets the broadcast outlive this callback, and its PendingResult is handed to
        // Widgets.push to finish.
        Widgets.push(context, goAsync());
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Widgets.push(context, goAsync());
    }
}
