package com.valtalia.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail list factory for both mail widgets. The intent's "account_type" extra picks the list:
 * "personal" reads personal_threads, anything else recent_threads. Thread fields are the ones
 * ValtaliaMessagingService writes: id, sender, subject, date, unread, preview.
 */
public class MailWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        boolean personal = "personal".equals(intent.getStringExtra("account_type"));
        return new MailRemoteViewsFactory(getApplicationContext(),
            personal ? "personal_threads" : "recent_threads");
    }

    static class MailRemoteViewsFactory implements RemoteViewsFactory {
        private Context context;
        private String listKey;
        private JSONArray threads = new JSONArray();
        private boolean light = true;

        MailRemoteViewsFactory(Context context, String listKey) {
            this.context = context;
            this.listKey = listKey;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            try {
                SharedPreferences prefs = context.getSharedPreferences("valtalia_widget_data", Context.MODE_PRIVATE);
                threads = new JSONArray(prefs.getString(listKey, "[]"));
                light = !"dark".equals(prefs.getString("theme", "light"));
            } catch (Exception e) {
                threads = new JSONArray();
            }
        }

        @Override public void onDestroy() {}

        @Override
        public int getCount() {
            return threads.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            JSONObject t = threads.optJSONObject(position);
            if (t == null) t = new JSONObject();
            RemoteViews item = new RemoteViews(context.getPackageName(),
                t.optBoolean("unread", false) ? R.layout.widget_mail_item_unread : R.layout.widget_mail_item);
            item.setTextViewText(R.id.mail_sender, t.optString("sender", "?"));
            item.setTextViewText(R.id.mail_subject, t.optString("subject", ""));
            item.setTextViewText(R.id.mail_date, t.optString("date", ""));
            item.setTextViewText(R.id.mail_preview, t.optString("preview", ""));
            item.setTextColor(R.id.mail_sender, light ? 0xFF202124 : 0xFFE2E8F0);
            item.setTextColor(R.id.mail_subject, light ? 0xFF202124 : 0xFFE2E8F0);
            item.setTextColor(R.id.mail_date, light ? 0xFF5F6368 : 0xFF94A3B8);
            item.setTextColor(R.id.mail_preview, light ? 0xFF9AA0A6 : 0xFF64748B);

            // Merged into the list's template, which opens tab 1 with the account type
            Intent fillIntent = new Intent();
            fillIntent.putExtra("thread_id", t.optString("id", ""));
            item.setOnClickFillInIntent(R.id.mail_item_root, fillIntent);
            return item;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        /** Read and unread rows use two layouts. */
        @Override public int getViewTypeCount() { return 2; }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return false; }
    }
}
