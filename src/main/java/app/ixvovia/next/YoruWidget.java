/*
 * Draws this provider's widgets from the yoru_widget layout, with the title tinted in the active
 * profile's accent and a tap on the title opening the app as its launcher icon does. The system's
 * onUpdate and the static refresh both go through one draw; refresh lets other code redraw every
 * placed widget without waiting for the system.
 */
package app.ixvovia.next;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/** Home-screen widget: the app's name in the active profile's accent; a tap opens the app. */
public class YoruWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        draw(context, manager, ids);
    }

    /** Redraws every placed widget. */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        draw(context, manager, manager.getAppWidgetIds(new ComponentName(context, YoruWidget.class)));
    }

    private static void draw(Context context, AppWidgetManager manager, int[] ids) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.yoru_widget);
        views.setTextColor(R.id.widget_title,
            AccentOverride.accent(Profiles.data(context, Profiles.active(context))));
        views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, 0,
            AppIcon.intent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
