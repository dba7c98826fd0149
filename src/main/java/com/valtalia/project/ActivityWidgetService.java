/*
 * Supplies the rows of the activity widget list from the JSON array stored under "active_workers".
 * The host calls onDataSetChanged before it asks for the count or for views. The factory therefore
 * parses the array and the theme flag once into fields, and getCount and getViewAt read that
 * snapshot. Each row shows a name and a task in theme colors and carries fill-in extras that
 * complete the provider's click template.
 */
package com.valtalia.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ActivityRemoteViewsFactory(getApplicationContext());
    }

    static class ActivityRemoteViewsFactory implements RemoteViewsFactory {
        private Context context;
        private JSONArray workers = new JSONArray();
        private boolean light = true;

        ActivityRemoteViewsFactory(Context context) {
            this.context = context;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            try {
                SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);
                // A missing key parses as "[]", which gives zero rows and shows the empty view.
                // Text that is not valid JSON throws before the theme line runs, so the catch
                // empties the list and light keeps its previous value.
                workers = new JSONArray(prefs.getString("active_workers", "[]"));
                // Any stored value other than "dark", including a missing one, selects light
                // colors.
                light = !"dark".equals(prefs.getString("theme", "light"));
            } catch (Exception e) {
                workers = new JSONArray();
            }
        }

        @Override public void onDestroy() {}

        @Override
        public int getCount() {
            return workers.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_activity_item);
            try {
                // getJSONObject throws if the element is not an object. The catch then shows "?"
                // as the name, with default text colors and no task.
                JSONObject w = workers.getJSONObject(position);
                item.setTextViewText(R.id.activity_name, w.optString("name", "?"));
                item.setTextViewText(R.id.activity_task, w.optString("task", ""));
                item.setTextColor(R.id.activity_name, light ? 0xFF202124 : 0xFFE2E8F0);
                item.setTextColor(R.id.activity_task, light ? 0xFF5F6368 : 0xFF94A3B8);
            } catch (Exception e) {
                item.setTextViewText(R.id.activity_name, "?");
            }

            // Fill-in extras so the activity_item_root click handler knows
            // which agent to open the chat with
            Intent fillIntent = new Intent();
            // The element is read again in its own try, so a row that failed above still gets a
            // fill-in intent, though one without extras. A missing userId sends an empty string.
            try {
                JSONObject w = workers.getJSONObject(position);
                fillIntent.putExtra("chat_user_id", w.optString("userId", ""));
                fillIntent.putExtra("chat_user_name", w.optString("name", ""));
            } catch (Exception ignored) {}
            item.setOnClickFillInIntent(R.id.activity_item_root, fillIntent);
            return item;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        /**
         * Ids are plain positions and hasStableIds is false, because rows can shift when the array
         * is replaced.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }
    }
}
