/*
 * Shows a voice toggle widget whose look follows the "inka_active" boolean in the shared widget
 * prefs. While that flag is set, it alternates between two active backgrounds once a second. A
 * TOGGLE_VOICE broadcast flips the flag at once, redraws every instance and calls
 * MainActivity.tryToggleInka; when that returns false, the activity is launched with toggle_inka.
 * setActive lets other code set the flag and redraw. The pulse state sits in static fields, shared
 * by every instance and by the throwaway providers created for redraws, and its callbacks run on
 * the main looper.
 */
package com.valtalia.project;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

public class AiWidgetProvider extends AppWidgetProvider {

    private static final String PREFS_NAME = "valtalia_widget_data";
    private static final String ACTION_TOGGLE_VOICE = "com.valtalia.project.TOGGLE_VOICE";
    private static final String ACTION_PULSE = "com.valtalia.project.AI_PULSE";

    /**
     * Both fields are null whenever no pulse is scheduled. They are static so that a later
     * stopPulse can cancel a callback posted by an earlier call.
     */
    private static Handler pulseHandler;
    private static Runnable pulseRunnable;
    /**
     * Chooses between the two active backgrounds. stopPulse resets it to false, so a new pulse
     * starts from widget_ai_bg_active.
     */
    private static boolean pulsePhase = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard update broadcasts still reach onUpdate before the custom
        // action is checked.
        super.onReceive(context, intent);
        Log.d("AiWidget", "onReceive action=" + intent.getAction());
        if (ACTION_TOGGLE_VOICE.equals(intent.getAction())) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean wasActive = prefs.getBoolean("inka_active", false);
            Log.d("AiWidget", "TOGGLE_VOICE wasActive=" + wasActive);
            // Optimistic toggle + refresh widget immediately
            prefs.edit().putBoolean("inka_active", !wasActive).apply();
            refreshAll(context);
            // Try to toggle directly in MainActivity
            boolean directOk = MainActivity.tryToggleInka();
            Log.d("AiWidget", "tryToggleInka=" + directOk);
            // If the direct toggle reports failure, the activity is started with toggle_inka set
            // instead. The stored flag keeps its flipped value.
            if (!directOk) {
                // Direct toggle failed — open MainActivity
                Log.d("AiWidget", "Opening MainActivity with toggle_inka");
                Intent appIntent = new Intent(context, MainActivity.class);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appIntent.putExtra("toggle_inka", true);
                context.startActivity(appIntent);
            }
        }
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ai);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key counts as inactive.
        boolean inkaActive = prefs.getBoolean("inka_active", false);

        // Update background based on voice active state (with pulse alternation)
        if (inkaActive) {
            if (pulsePhase) {
                views.setImageViewResource(R.id.widget_ai_bg, R.drawable.widget_ai_bg_active_pulse);
            } else {
                views.setImageViewResource(R.id.widget_ai_bg, R.drawable.widget_ai_bg_active);
            }
            views.setTextViewText(R.id.widget_ai_label, "VALTALIA AI");
            views.setTextColor(R.id.widget_ai_label, 0xFFEF4444); // red text
        } else {
            views.setImageViewResource(R.id.widget_ai_bg, R.drawable.widget_ai_bg);
            views.setTextViewText(R.id.widget_ai_label, "VALTALIA AI");
            views.setTextColor(R.id.widget_ai_label, 0xFFA5B4FC); // light indigo text
        }

        // Tap → launch MainActivity with toggle_inka flag
        Intent toggleIntent = new Intent(context, MainActivity.class);
        toggleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        toggleIntent.putExtra("toggle_inka", true);
        // A tap launches MainActivity directly with toggle_inka, not the TOGGLE_VOICE broadcast.
        // The optimistic toggle in onReceive therefore runs only when something else sends that
        // action. The PendingIntent is immutable and uses request code 9999.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 9999, toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_ai_root, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every instance from the stored flag, then starts or stops the pulse to match that
     * flag.
     */
    private static void refreshAll(Context context) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, AiWidgetProvider.class);
        int[] ids = wm.getAppWidgetIds(cn);
        if (ids.length == 0) return;
        // updateWidget is an instance method, so a fresh provider is created to call it. It
        // carries no state of its own; the phase comes from the static field.
        AiWidgetProvider provider = new AiWidgetProvider();
        for (int id : ids) {
            provider.updateWidget(context, wm, id);
        }
        // Start/stop pulse based on active state
        boolean active = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("inka_active", false);
        if (active) {
            startPulse(context);
        } else {
            stopPulse();
        }
    }

    private static void startPulse(Context context) {
        // Cancelling first keeps repeated starts from stacking two loops. It also resets the
        // phase.
        stopPulse();
        pulseHandler = new Handler(Looper.getMainLooper());
        final Context appCtx = context.getApplicationContext();
        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if still active
                SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The loop ends itself once the flag reads false, even if nobody calls stopPulse.
                if (!prefs.getBoolean("inka_active", false)) {
                    stopPulse();
                    return;
                }
                // Toggle phase
                pulsePhase = !pulsePhase;
                // Update all widgets
                AppWidgetManager wm = AppWidgetManager.getInstance(appCtx);
                ComponentName cn = new ComponentName(appCtx, AiWidgetProvider.class);
                int[] ids = wm.getAppWidgetIds(cn);
                AiWidgetProvider provider = new AiWidgetProvider();
                for (int id : ids) {
                    provider.updateWidget(appCtx, wm, id);
                }
                // Re-posting the same runnable gives a period of 1000 ms for as long as the flag
                // stays set.
                pulseHandler.postDelayed(this, 1000);
            }
        };
        pulseHandler.postDelayed(pulseRunnable, 1000);
    }

    /**
     * The null check lets this run when nothing is scheduled. Afterwards the fields are cleared
     * either way.
     */
    private static void stopPulse() {
        if (pulseHandler != null && pulseRunnable != null) {
            pulseHandler.removeCallbacks(pulseRunnable);
        }
        pulseHandler = null;
        pulseRunnable = null;
        pulsePhase = false;
    }

    /**
     * Stores the given state and then redraws every instance through refreshAll, which also starts
     * or stops the pulse.
     */
    public static void setActive(Context context, boolean active) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("inka_active", active).apply();
        refreshAll(context);
    }
}
