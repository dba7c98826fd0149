/*
 * Supplies the rows of the tasks widget list from a JSON array cached in the valtalia_widget_data
 * preferences under current_tasks. onDataSetChanged reloads that array and the theme, after which
 * getCount and getViewAt read the stored array by position. Entries typed section become header
 * rows. Every other entry becomes a task row with an optional date, a play or pause icon and, when
 * active, a running chronometer. Task rows carry fill-in intents that complete the provider's
 * click template.
 */
package com.valtalia.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks list factory with live timer data.
 * Each task JSONObject includes:
 *   active (boolean), elapsed (long seconds), pid (String)
 * An active task shows a running chronometer.
 */
public class TasksWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The incoming intent is not read, so every widget id gets a factory reading the same
        // cached list.
        return new TasksRemoteViewsFactory(getApplicationContext());
    }

    static class TasksRemoteViewsFactory implements RemoteViewsFactory {
        /**
         * Starts empty, so getCount returns 0 until the first reload.
         */
        private JSONArray tasks = new JSONArray();
        /**
         * Stays light unless the cached theme is exactly dark. Because it is assigned after the
         * parse, it keeps its previous value when parsing fails.
         */
        private boolean light = true;
        private Context context;

        TasksRemoteViewsFactory(Context ctx) {
            context = ctx;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            try {
                SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);
                String cached = prefs.getString("current_tasks", "[]");
                tasks = new JSONArray(cached);
                light = !"dark".equals(prefs.getString("theme", "light"));
            } catch (Exception e) {
                // Any failure, such as malformed JSON, leaves an empty list, so the provider's
                // empty view is shown instead of stale rows.
                tasks = new JSONArray();
            }
        }

        @Override public void onDestroy() {}

        @Override
        public int getCount() { return tasks.length(); }

        @Override
        public RemoteViews getViewAt(int position) {
            try {
                JSONObject task = tasks.getJSONObject(position);
                // Entries without a type are treated as tasks.
                String type = task.optString("type", "task");

                if ("section".equals(type)) {
                    RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_task_section);
                    v.setTextViewText(R.id.section_title, task.optString("name", ""));
                    v.setTextColor(R.id.section_title, light ? 0xFF4F46E5 : 0xFF818CF8);
                    return v;
                }

                // ── Regular task ────────────────────────────────────────────
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
                views.setTextViewText(R.id.task_name, task.optString("name", "?"));
                views.setTextColor(R.id.task_name, light ? 0xFF202124 : 0xFFE2E8F0);
                views.setTextColor(R.id.task_date, light ? 0xFF9AA0A6 : 0xFF64748B);

                String date = task.optString("date", "");
                // A missing or empty date hides the date view entirely, so the row collapses
                // instead of leaving a blank line.
                if (!date.isEmpty()) {
                    views.setTextViewText(R.id.task_date, date);
                    views.setViewVisibility(R.id.task_date, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.task_date, View.GONE);
                }

                String taskId    = task.optString("id", "");
                String projectId = task.optString("pid", "");
                boolean active   = task.optBoolean("active", false);

                // Set play ↔ pause icon
                views.setImageViewResource(R.id.task_timer_btn,
                    active ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);

                if (active) {
                    // Use Chronometer for live ticking — base = elapsedRealtime minus already-elapsed seconds
                    long activeSeconds = task.optLong("elapsed", 0);
                    // A chronometer displays elapsedRealtime minus base. With elapsed 90, the base
                    // sits 90000 ms in the past, so the display starts at 01:30 and keeps counting
                    // with no further widget updates.
                    long base = SystemClock.elapsedRealtime() - (activeSeconds * 1000);
                    views.setViewVisibility(R.id.task_timer, View.VISIBLE);
                    views.setLong(R.id.task_timer, "setBase", base);
                    views.setBoolean(R.id.task_timer, "setStarted", true);
                } else {
                    views.setViewVisibility(R.id.task_timer, View.GONE);
                    views.setBoolean(R.id.task_timer, "setStarted", false);
                }

                // Fill-in intents for row and timer button
                Intent rowFill = new Intent();
                rowFill.putExtra("task_id", taskId);
                // Merged into the provider's template, so a row tap opens MainActivity with
                // navigate_tab 0 and this task_id.
                views.setOnClickFillInIntent(R.id.task_item_root, rowFill);

                Intent timerFill = new Intent();
                timerFill.putExtra("toggle_timer", true);
                timerFill.putExtra("task_id", taskId);
                timerFill.putExtra("project_id", projectId);
                // Taps on the button use this fill-in instead of the row's, adding toggle_timer
                // and project_id for MainActivity.
                views.setOnClickFillInIntent(R.id.task_timer_btn, timerFill);

                return views;
            } catch (Exception e) {
                // Fallback row for an unreadable entry, so the number of rows still matches
                // getCount.
                RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
                v.setTextViewText(R.id.task_name, "?");
                return v;
            }
        }

        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * Matches the two layouts getViewAt returns: section header and task item.
         */
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Ids are positions and declared unstable, since each reload replaces the whole array.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public boolean hasStableIds() { return false; }
    }
}
