/*
 * Home-screen widget provider that shows a status text and icon and keeps DriveWatcherService
 * running. Other code calls updateStatus, which builds one set of remote views and pushes it to
 * every placed instance of this widget. Tapping any instance opens MainActivity. Lifecycle
 * broadcasts, including enabling, each send the service a start request with the CHECK_STATUS
 * action.
 */
package mpp.wemoOnDrive;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import mpp.library.UserLog;

/**
 * Implementation of App Widget functionality.
 */
public class AoDWidget extends AppWidgetProvider {

    private static RemoteViews getRemoteViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.aod_widget);
    }

    /**
     * Asks the widget manager for the ids of every placed instance of this provider; the result is
     * empty when none is on the home screen.
     */
    private static int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        ComponentName autoOnDrive = new ComponentName(context, AoDWidget.class);
        return appWidgetManager.getAppWidgetIds(autoOnDrive);
    }

    private static PendingIntent getLaunchAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // will come to front if another activity is already running
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // reuses an existing instance of the activity
        return PendingIntent.getActivity(context, 0, intent, 0);
    }


    /**
     * When no widget is placed, nothing is built and the call just returns. A null status shows
     * the fallback label "AoD", and statusIcon must be a drawable resource id.
     */
    static void updateStatus(Context context, String status, int statusIcon) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = getWidgetIds(context, appWidgetManager);

        if (ids != null && ids.length > 0) {

            // Construct the RemoteViews object
            RemoteViews views = getRemoteViews(context);

            views.setOnClickPendingIntent(R.id.widgetRoot, getLaunchAppIntent(context));
            views.setImageViewResource(R.id.statusIcon, statusIcon);
            views.setTextViewText(R.id.statusText, status == null ? "AoD" : status);

            // Instruct the widget manager to update the widget
            for (int id : ids)
                try {
                    // The same views go to each id in turn. A failure on one widget is logged and
                    // the loop carries on with the rest.
                    appWidgetManager.updateAppWidget(id, views);
                } catch (Throwable e) {
                    UserLog.writeException("AoDWidget updateAll", e);
                }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed, so the service gets a CHECK_STATUS request as
        // soon as a widget exists.
        startService(context);
        super.onEnabled(context);
    }

    private void startService(Context context) {
        Intent driveWatcherService = new Intent(context, DriveWatcherService.class);
        context.startService(driveWatcherService.setAction(DriveWatcherService.CHECK_STATUS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast delivered to this provider, whatever its action, triggers a CHECK_STATUS
        // start before the base class dispatches it to onUpdate, onEnabled and the other
        // callbacks.
        Log.d("AoD","AoDWidget" + intent + (intent != null ? "/" + intent.getAction() : ""));
        startService(context);
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

}
