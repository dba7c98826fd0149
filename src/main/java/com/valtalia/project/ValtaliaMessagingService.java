/*
 * Extends the plugin's FCM service. After the plugin has handled a message, "mail_new" data
 * messages also update the widget prefs. handleMailPush picks personal or business keys from
 * accountType, prepends the new thread to the stored list (deduplicated by id and capped), and
 * sets the unread count. It then broadcasts an update to the matching mail widget provider and
 * posts a notification only while MainActivity is not in the foreground. The list and count steps
 * each catch their own errors, so the refresh and the notification still run when either fails.
 */
package com.valtalia.project;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rozszerza FCM-owy {@link MessagingService} z pluginu po to, żeby obsłużyć
 * data message {@code type: mail_new} — bezpośrednio zaktualizować widget
 * SharedPreferences i wywołać odświeżenie widgetu maili.
 */
public class ValtaliaMessagingService extends MessagingService {

    private static final String PREFS = "valtalia_widget_data";
    private static final String TAG = "ValtaliaFCM";
    /**
     * Upper bound on the number of thread entries kept in the stored list, including the new one.
     */
    private static final int MAX_THREADS = 25;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // super runs first, so the plugin's normal handling applies to every message, mail_new
        // included.
        super.onMessageReceived(remoteMessage);

        try {
            Map<String, String> data = remoteMessage.getData();

            String type = data.get("type");
            // Other message types get no extra handling here.
            if ("mail_new".equals(type)) {
                handleMailPush(data);
            }
        } catch (Exception e) {
            Log.w(TAG, "mail_new: błąd obsługi", e);
        }
    }

    private void handleMailPush(Map<String, String> data) {
        String accountType = data.get("accountType"); // "business" | "personal"
        // Any value other than "personal", including a missing one, uses the business keys.
        boolean isPersonal = "personal".equals(accountType);

        SharedPreferences prefs = getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // ── 1) Wstrzyknij nowy wątek na górę listy ──
        String listKey = isPersonal ? "personal_threads" : "recent_threads";
        try {
            JSONArray old = new JSONArray(prefs.getString(listKey, "[]"));
            JSONArray fresh = new JSONArray();

            String threadId = str(data, "threadId", "");
            JSONObject newThread = new JSONObject();
            newThread.put("id", threadId);
            newThread.put("sender", str(data, "sender", "?"));
            newThread.put("subject", str(data, "subject", "(brak tematu)"));
            // Date label — krótki format lokalny.
            SimpleDateFormat tf = new SimpleDateFormat("H:mm", Locale.getDefault());
            newThread.put("date", tf.format(new Date()));
            newThread.put("unread", true);
            newThread.put("preview", str(data, "preview", ""));
            fresh.put(newThread);

            // dedupe by id + cap at MAX_THREADS
            for (int i = 0; i < old.length() && fresh.length() < MAX_THREADS; i++) {
                // A non-object element throws here. The catch then drops the whole update, and the
                // stored list stays as it was.
                JSONObject t = old.getJSONObject(i);
                if (!threadId.isEmpty() && threadId.equals(t.optString("id"))) continue;
                fresh.put(t);
            }
            prefs.edit().putString(listKey, fresh.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "mail_new: błąd aktualizacji listy", e);
        }

        // ── 2) Bump unread count ──
        String countKey = isPersonal ? "personal_unread_count" : "unread_count";
        try {
            String countStr = data.get("unreadCount");
            int n;
            // A count sent in the payload replaces the stored one; without it the stored count
            // goes up by one. A non-numeric unreadCount throws NumberFormatException, which is
            // caught, and the count stays unchanged.
            if (countStr != null) n = Integer.parseInt(countStr);
            else n = prefs.getInt(countKey, 0) + 1;
            prefs.edit().putInt(countKey, n).apply();
        } catch (Exception ignore) { /* default */ }

        // ── 3) Force refresh widget provider ──
        refreshWidget(isPersonal ? MailPersonalWidgetProvider.class : MailWidgetProvider.class);

        // ── 4) Pokaż notyfikację systemową — TYLKO gdy app nie jest na wierzchu ──
        if (!MainActivity.isInForeground()) {
            showMailNotification(data, isPersonal);
        }
    }

    /**
     * The fallback applies only when the key is absent. An empty string value is returned as is.
     */
    private static String str(Map<String, String> data, String key, String fallback) {
        String v = data.get(key);
        return v != null ? v : fallback;
    }

    private void refreshWidget(Class<?> providerClass) {
        Context ctx = getApplicationContext();
        AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, providerClass);
        int[] ids = wm.getAppWidgetIds(cn);
        // With no placed widget of that class, no broadcast is sent.
        if (ids == null || ids.length == 0) return;
        Intent update = new Intent(ctx, providerClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(update);
    }

    /**
     * Notyfikacja systemowa o nowym mailu na kanale 'valtalia_email'. Tap → MainActivity
     * z {@code navigate_tab=1} (Inbox) i {@code account_type} żeby otworzyć właściwą
     * listę (biznesową / prywatną); jeśli payload ma {@code threadId}, przekazuje go
     * jako {@code thread_id}.
     */
    private void showMailNotification(Map<String, String> data, boolean isPersonal) {
        Context ctx = getApplicationContext();

        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("navigate_tab", 1);
        openIntent.putExtra("account_type", isPersonal ? "personal" : "business");
        String threadId = data.get("threadId");
        if (threadId != null && !threadId.isEmpty()) {
            openIntent.putExtra("thread_id", threadId);
        }

        // requestCode unikalny per kanał
        int requestCode = isPersonal ? 31 : 30;
        PendingIntent pi = PendingIntent.getActivity(
            ctx, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String titleStr = data.get("notifTitle");
        if (titleStr == null) {
            // Without notifTitle, the title is a fixed prefix plus the sender; a missing sender
            // leaves just the prefix.
            titleStr = (isPersonal ? "Nowy mail prywatny: " : "Nowy mail: ") + str(data, "sender", "");
        }
        String bodyStr = data.get("notifBody");
        if (bodyStr == null) bodyStr = str(data, "subject", "");

        NotificationCompat.Builder nb =
            new NotificationCompat.Builder(ctx, "valtalia_email")
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(titleStr)
                .setContentText(bodyStr)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyStr))
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Tag dedupe per threadId (kolejny push dla tego samego wątku nadpisuje).
        String tag = (threadId != null && !threadId.isEmpty()) ? threadId : String.valueOf(System.currentTimeMillis());
        nm.notify(("mail_" + tag).hashCode(), nb.build());
    }
}
