package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Business mail widget (widget_mail layout), the twin of {@link MailPersonalWidgetProvider}.
 * Taps open MainActivity on tab 1 (Inbox) with the `account_type` extra set to "business".
 */
public class MailWidgetProvider extends ValtaliaWidgetProvider {

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mail);

        // Theme-aware
        views.setInt(R.id.widget_mail_root, "setBackgroundResource", bgRes(context));
        views.setTextColor(R.id.widget_mail_title, colTitle(context));
        views.setTextColor(R.id.widget_mail_empty, colMuted(context));
        views.setTextViewText(R.id.widget_mail_title, "MAILE FIRMOWE");

        // Request codes 10, 12 and 14 stay apart from the personal widget's 11, 13 and 15.
        views.setOnClickPendingIntent(R.id.widget_mail_root, getNavigateIntent(context, 1, "business", 10));

        Intent composeIntent = new Intent(context, MainActivity.class);
        composeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        composeIntent.putExtra("navigate_tab", 1);
        composeIntent.putExtra("account_type", "business");
        composeIntent.putExtra("compose_email", true);
        views.setOnClickPendingIntent(R.id.widget_mail_compose,
            PendingIntent.getActivity(context, 14, composeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        int unread = getPrefs(context).getInt("unread_count", 0);
        if (unread > 0) {
            views.setViewVisibility(R.id.widget_mail_badge, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_mail_badge, String.valueOf(unread));
        } else {
            views.setViewVisibility(R.id.widget_mail_badge, android.view.View.GONE);
        }

        Intent serviceIntent = new Intent(context, MailWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_mail_list, serviceIntent);
        views.setEmptyView(R.id.widget_mail_list, R.id.widget_mail_empty);

        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        clickIntent.putExtra("navigate_tab", 1);
        clickIntent.putExtra("account_type", "business");
        PendingIntent clickPI = PendingIntent.getActivity(
            context, 12, clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_mail_list, clickPI);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_mail_list);
    }
}
