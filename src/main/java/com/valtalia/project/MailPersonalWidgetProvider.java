/*
 * Renders the personal mail widget: theme colors, a title with the stored personal_email_address
 * or a fallback label, an unread badge from personal_unread_count, and a list filled by
 * MailWidgetService with account_type "personal". The root, the compose button and each list row
 * all open MainActivity on tab 1 with account_type "personal". The compose button adds
 * compose_email, and rows add their own extras to the list template. The base onUpdate calls this
 * for each id, and the final data-changed call makes the list reload.
 */
package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Personal mail widget (widget_mail layout). Taps open MainActivity on tab 1
 * (Inbox) with the `account_type` extra set to "personal".
 */
public class MailPersonalWidgetProvider extends ValtaliaWidgetProvider {

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mail);

        // Theme-aware
        views.setInt(R.id.widget_mail_root, "setBackgroundResource", bgRes(context));
        views.setTextColor(R.id.widget_mail_title, colTitle(context));
        views.setTextColor(R.id.widget_mail_empty, colMuted(context));

        // Request codes 11, 15 and 13 keep the three PendingIntents here apart. They share a
        // component and have no data, so with one code FLAG_UPDATE_CURRENT would overwrite one
        // intent's extras with another's.
        views.setOnClickPendingIntent(R.id.widget_mail_root, getNavigateIntent(context, 1, "personal", 11));

        // Compose button → inbox personal + compose_email
        Intent composeIntent = new Intent(context, MainActivity.class);
        composeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        composeIntent.putExtra("navigate_tab", 1);
        composeIntent.putExtra("account_type", "personal");
        composeIntent.putExtra("compose_email", true);
        views.setOnClickPendingIntent(R.id.widget_mail_compose,
            PendingIntent.getActivity(context, 15, composeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Widget title: show personal email address from SharedPreferences
        String personalEmail = getPrefs(context).getString("personal_email_address", null);
        // A null or empty address falls back to the fixed Polish label.
        if (personalEmail != null && !personalEmail.isEmpty()) {
            views.setTextViewText(R.id.widget_mail_title, personalEmail);
        } else {
            views.setTextViewText(R.id.widget_mail_title, "MAILE PRYWATNE");
        }

        // Badge count from personal_unread_count
        int personalUnread = getPrefs(context).getInt("personal_unread_count", 0);
        // Zero or a negative count hides the badge. A count of 3, for example, shows "3".
        if (personalUnread > 0) {
            views.setViewVisibility(R.id.widget_mail_badge, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_mail_badge, String.valueOf(personalUnread));
        } else {
            views.setViewVisibility(R.id.widget_mail_badge, android.view.View.GONE);
        }

        Intent serviceIntent = new Intent(context, MailWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("account_type", "personal");
        // The URI carries the extras, so this adapter intent differs per widget id and per
        // account_type. The service can then serve each widget its own factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_mail_list, serviceIntent);
        views.setEmptyView(R.id.widget_mail_list, R.id.widget_mail_empty);

        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        clickIntent.putExtra("navigate_tab", 1);
        clickIntent.putExtra("account_type", "personal");
        // Mutable so each row can add fill-in extras to this template.
        PendingIntent clickPI = PendingIntent.getActivity(
            context, 13, clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_mail_list, clickPI);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the collection reload its data after the views are replaced.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_mail_list);
    }
}
