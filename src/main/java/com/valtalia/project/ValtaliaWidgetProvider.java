package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Base for widgets drawn from the "valtalia_widget_data" preferences. Subclasses render one widget
 * per id, and all colors follow the stored "theme".
 */
public abstract class ValtaliaWidgetProvider extends AppWidgetProvider {

    protected static final String PREFS_NAME = "valtalia_widget_data";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId);

    protected PendingIntent getOpenAppIntent(Context context) {
        // Plain app open: tab 0, no account type, request code 0.
        return getNavigateIntent(context, 0, null, 0);
    }

    /**
     * accountType is added only when non-null. PendingIntent matching ignores extras, so each
     * distinct set of extras needs its own requestCode. Otherwise FLAG_UPDATE_CURRENT overwrites
     * the earlier one's extras.
     */
    protected PendingIntent getNavigateIntent(Context context, int tabIndex,
                                              String accountType, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("navigate_tab", tabIndex);
        if (accountType != null) {
            intent.putExtra("account_type", accountType);
        }
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    protected SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected JSONArray getJsonArray(SharedPreferences prefs, String key) {
        try {
            // Returns an empty array for a missing key or malformed JSON, never null.
            String json = prefs.getString(key, "[]");
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** true for light theme (default), false for dark. Stored as "light"/"dark". */
    protected boolean isLightTheme(Context context) {
        // Any stored value other than "dark", including unknown strings, counts as light.
        return !"dark".equals(getPrefs(context).getString("theme", "light"));
    }

    /** Drawable resource for the widget root background. */
    protected int bgRes(Context c) {
        return isLightTheme(c) ? R.drawable.widget_bg_light : R.drawable.widget_bg;
    }

    /** Primary text color (contrast against widget background). */
    protected int colPrimary(Context c) {
        return isLightTheme(c) ? 0xFF202124 : 0xFFE2E8F0; // near-black / light slate
    }

    /** Secondary text color (task subtitle, etc.). */
    protected int colSecondary(Context c) {
        return isLightTheme(c) ? 0xFF5F6368 : 0xFF94A3B8; // gray / slate
    }

    /** Muted text color (preview, hints, empty states). */
    protected int colMuted(Context c) {
        return isLightTheme(c) ? 0xFF9AA0A6 : 0xFF64748B; // light gray / dark slate
    }

    /** Accent/title heading color. */
    protected int colTitle(Context c) {
        return isLightTheme(c) ? 0xFF4F46E5 : 0xFF818CF8; // indigo / light indigo
    }
}
