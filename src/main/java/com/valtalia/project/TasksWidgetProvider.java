/*
 * Drives the home-screen tasks widget. updateWidget builds the header, colors and a remote list
 * backed by TasksWidgetService, pushes the views, then asks the list to reload its data.
 * forceRefresh runs that update for every placed instance. onReceive turns a TOGGLE_TIMER
 * broadcast into a launch of MainActivity carrying the task and project ids. Row taps reach
 * MainActivity through one pending-intent template, whose extras each row fills in.
 */
package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Tasks list widget.
 * - Tap header → navigate to Home
 * - Tap task text → open Home & navigate to task
 * - Tap play/pause → open the app to toggle the timer
 */
public class TasksWidgetProvider extends ValtaliaWidgetProvider {

    /**
     * Broadcast action handled in onReceive; its task_id and project_id extras are copied onto the
     * activity launch.
     */
    public static final String ACTION_TOGGLE_TIMER = "com.valtalia.project.TOGGLE_TIMER";

    /** Pushes fresh data to every placed tasks widget */
    public static void forceRefresh(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TasksWidgetProvider.class));
        // Skips creating a provider instance when no tasks widget is placed; otherwise each placed
        // id gets its own full update.
        if (ids.length > 0) {
            TasksWidgetProvider p = new TasksWidgetProvider();
            for (int id : ids) p.updateWidget(context, mgr, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the broadcast first; only the timer action gets extra handling
        // here.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (ACTION_TOGGLE_TIMER.equals(action)) {
            String taskId    = intent.getStringExtra("task_id");
            String projectId = intent.getStringExtra("project_id");
            Log.d("TasksWidget", "TOGGLE_TIMER taskId=" + taskId + " projectId=" + projectId);

            // Open MainActivity with timer action
            Intent launch = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // removes any activities above an existing MainActivity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra("toggle_timer", true);
            launch.putExtra("task_id", taskId);
            launch.putExtra("project_id", projectId);
            context.startActivity(launch);
        }
    }

    @Override
    protected void updateWidget(Context context, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_tasks);

        // Background + colors
        v.setInt(R.id.widget_tasks_root, "setBackgroundResource", bgRes(context));
        v.setTextColor(R.id.widget_tasks_title, colTitle(context));
        v.setTextColor(R.id.widget_tasks_empty, colMuted(context));

        // Header → navigate to Home (tab 0)
        v.setOnClickPendingIntent(R.id.widget_tasks_title,
            getNavigateIntent(context, 0, null, 20));

        // ListView adapter
        Intent svc = new Intent(context, TasksWidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Intent equality ignores extras, so encoding the whole intent into its data URI makes the
        // service intent differ per widget id. Without this, several widgets could share one list
        // factory.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.widget_tasks_list, svc);
        v.setEmptyView(R.id.widget_tasks_list, R.id.widget_tasks_empty);

        // Task row click → navigate to Home
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clickIntent.putExtra("navigate_tab", 0);
        // Request code 21 keeps this pending intent distinct. FLAG_MUTABLE lets each row's fill-in
        // add extras, so a row tap arrives with navigate_tab 0 plus task_id, and a timer-button
        // tap also adds toggle_timer and project_id.
        PendingIntent clickPI = PendingIntent.getActivity(context, 21,
            clickIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setPendingIntentTemplate(R.id.widget_tasks_list, clickPI);

        mgr.updateAppWidget(id, v);
        // Makes the factory rerun onDataSetChanged so the list reads the latest cached tasks, even
        // when the adapter was already bound.
        mgr.notifyAppWidgetViewDataChanged(id, R.id.widget_tasks_list);
    }
}
