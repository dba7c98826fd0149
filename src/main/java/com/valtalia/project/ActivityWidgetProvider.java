/*
 * Builds the activity widget as three parts: a root that follows the theme and opens the app, a
 * list whose rows come from ActivityWidgetService, and a click template that each row completes
 * with the extras of its agent. The base onUpdate calls updateWidget for each id. forceRefresh
 * lets other code run that same path by broadcasting an update for every placed instance.
 */
package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * VALTALIA Activity Widget — lista aktywnych agentów. Tap na element listy otwiera
 * aplikację na zakładce 2 z danymi czatu wybranego agenta, tap na widget otwiera aplikację.
 */
public class ActivityWidgetProvider extends ValtaliaWidgetProvider {

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_activity);

        views.setOnClickPendingIntent(R.id.widget_activity_root, getOpenAppIntent(context));

        // Theme-aware
        views.setInt(R.id.widget_activity_root, "setBackgroundResource", bgRes(context));
        views.setTextColor(R.id.widget_activity_title, colTitle(context));
        views.setTextColor(R.id.widget_activity_empty, colMuted(context));

        // RemoteViews adapter for list
        Intent serviceIntent = new Intent(context, ActivityWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored when intents are compared, so the intent's own URI, with its widget
        // id, goes into the data field. Without it every instance would match one adapter intent
        // and share one factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_activity_list, serviceIntent);
        views.setEmptyView(R.id.widget_activity_list, R.id.widget_activity_empty);

        // Click template for list items — item root sets fill-in extras via ActivityWidgetService
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clickIntent.putExtra("navigate_tab", 2);
        // The template has to be mutable because each row adds its own chat_user_id and
        // chat_user_name as fill-in extras through setOnClickFillInIntent.
        PendingIntent clickPI = PendingIntent.getActivity(
            context, 30, clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_activity_list, clickPI);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // updateAppWidget alone does not reload collection data. This call makes the factory run
        // onDataSetChanged again and re-read the prefs.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_activity_list);
    }

    public static void forceRefresh(Context context) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, ActivityWidgetProvider.class);
        int[] ids = wm.getAppWidgetIds(cn);
        // With no placed instance there is nothing to update, so no broadcast is sent.
        if (ids == null || ids.length == 0) return;
        Intent update = new Intent(context, ActivityWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The broadcast reaches onUpdate with these ids, which calls updateWidget for each of
        // them.
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(update);
    }
}
