/*
 * Refreshes status widgets through Widgets.push when they are updated or deleted, and clears
 * Widgets.statusIds once none remain.
 */
package io.nekohasekai.sagernet.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class StatusWidgetProvider extends AppWidgetProvider {
    public void onDeleted(Context context, int[] appWidgetIds) {
        Widgets.push(context, goAsync());
    }

    public void onDisabled(Context context) {
        // onDisabled runs after the last instance of this widget is removed.
        Widgets.statusIds = null;
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Widgets.push(context, goAsync());
    }
}
